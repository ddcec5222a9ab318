/*
 * Starts the Spring Boot application; its annotation makes Spring scan this package and its
 * subpackages for components.
 */
package cn.edu.nju.ics.qtosbase;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class QtosBaseApplication {

    public static void main(String[] args) {
        SpringApplication.run(QtosBaseApplication.class, args);
    }
}
