/*
 * Checks only that the Spring Boot application context starts without error.
 */
package cn.edu.nju.ics.qtosbase;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class QtosBaseApplicationTests {

    @Test
    void contextLoads() {
    }
}
