/*
 * Watches the transaction collection through a change stream limited to inserts and updates. For
 * each pass record it derives fee and mileage totals, travel time and two speeds from the record's
 * STATIONINFO array. It then upserts a summary into the vehicle collection, keyed by VEHICLEID.
 * The constructor opens the client and both collections, and startListen then handles one event at
 * a time inside forEach. calTime turns two "yyyy-MM-dd HH:mm:ss" strings into whole seconds and
 * supplies both the total passing time and the last-leg time.
 */
package cn.edu.nju.ics.rodaki.mongodblistener;

import cn.edu.nju.ics.rodaki.mongodbconsumer.MongodbClient;

import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Updates.addToSet;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;

public class TrafficTransactionListener implements MongodbListener {
    private MongoClient mongoClient;
    private MongoDatabase database;
    private MongoCollection<Document> trafficTransactionCol;
    private MongoCollection<Document> vehicle;
    private ChangeStreamIterable<Document> changeStream ;

    public TrafficTransactionListener(String db,String trafficTransactionCol, String vehicle){
        mongoClient=new MongodbClient().getMongoClient();
        database = mongoClient.getDatabase(db);
        this.trafficTransactionCol = database.getCollection(trafficTransactionCol);
        this.vehicle = database.getCollection(vehicle);
    }

    @Override
    public void startListen() {
        List<Bson> pipeline = Arrays.asList(
                match(in("operationType", Arrays.asList("insert", "update")))
        );
        // UPDATE_LOOKUP makes update events carry the current whole record rather than only the
        // changed fields, so the full STATIONINFO array can be read for updates as well as
        // inserts.
        this.changeStream = trafficTransactionCol.watch(pipeline)
                .fullDocument(FullDocument.UPDATE_LOOKUP);
        // 匿名类中使用函数外的变量，变量类型必须是final的。
        this.changeStream.forEach((ChangeStreamDocument<Document> event) -> {
            // 定义一次过车记录的合计收费、路程、时间、当前速度、平均速度。
            long TOTALFEE = 0L;
            long TOTALFEEMILEAGE = 0L;
            long TOTALPASSTIME = 0L;
            float CURRENTSPEED = 0F;
            float CURRENTAVGSPEED = 0F;
            // The full document is null if it was deleted before the lookup ran, and such an
            // event is skipped.
            Document eventBody = event.getFullDocument();
            if (eventBody == null) {
                return;
            }
            // The record is expected to hold at least one station, with the newest one as the last
            // element.
            ArrayList<Document> STATIONINFO = (ArrayList<Document>) eventBody.get("STATIONINFO");
            Document lastStationInfo = STATIONINFO.get(STATIONINFO.size() 
                            - 1);
            String TIME = lastStationInfo.get("TIME").toString();
            // 判断是否在高速上，若不在高速上，则路程为该站点路程，时间也为该站点通过时间。在高速上，则路程为所有站点的路程之和
            boolean ISINHIGHWAY;
            // equals compares against the string "3", so only a string value marks an exit
            // station; any other value, including a number, takes the highway branch.
            if (lastStationInfo.get("STATIONTYPE").equals("3")) {
            	ISINHIGHWAY = false;
            	// 若最新站点是出口站，则过车记录的总费用和总路程直接取最新站点信息的费用和路程
                try {
                    // At an exit station the station's own FEE and FEEMILEAGE are taken as the
                    // whole trip's totals. A value that fails to parse leaves its total at 0; if
                    // FEE parses but FEEMILEAGE does not, the fee is kept.
                    TOTALFEE = Long.parseLong(lastStationInfo.get("FEE").toString());
                    TOTALFEEMILEAGE = Long.parseLong(lastStationInfo.get("FEEMILEAGE").toString());
                } catch (NumberFormatException ignored) {
                }
            }
            else{
            	ISINHIGHWAY = true;
            	for (Document station:STATIONINFO){
            		// 若最新站点不是出口站，则过车记录的总费用和总路程是经过的所有站点的费用和路程之和
            		 try{
                         // Each station adds its own values, and a station whose FEE fails to
                         // parse adds nothing. For example, fees "10" and "25" give TOTALFEE 35.
                         TOTALFEE += Long.parseLong(station.get("FEE").toString());
                         TOTALFEEMILEAGE += Long.parseLong(station.get("FEEMILEAGE").toString());
                     }
                     catch (NumberFormatException ignored){
                     }
                }
            }
            //当经过两个站时，计算总通过时间，平均速度。若经过一个站时，则无法计算该值
            if (STATIONINFO.size() >= 2){
                Document firstStationInfo =STATIONINFO.get(0);
                try {
                    // Time runs from the first station to the newest one; if a TIME fails to
                    // parse, TOTALPASSTIME stays 0 and the average speed below becomes 0.
                    TOTALPASSTIME = calTime(firstStationInfo.get("TIME").toString(),
                            lastStationInfo.get("TIME").toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (TOTALPASSTIME == 0){
                    CURRENTAVGSPEED = 0F;
                }
                else{
                    // The cast to double avoids integer division, and 3.6 scales the per-second
                    // rate. For example, 36000 mileage over 1800 s gives 20, times 3.6, which is
                    // 72.
                    CURRENTAVGSPEED = (float)((double) TOTALFEEMILEAGE/TOTALPASSTIME*3.6);
                }
                //1.当前为最后一个站，是出口站。找到上个出口站，算出现在的速度
                //2.当前为最后一个站，不是出口站。最新站的MILEAGE / TIME
                //3.当前不为最后一站。找到上个站点即可算。最新站的MILEAGE / TIME

                Document lastSecondStationInfo = STATIONINFO.get(STATIONINFO.size()
                        - 2);
                // Stays 0 when parsing fails or the newest time is not later than the previous
                // one, and then CURRENTSPEED is 0.
                long currentTime = 0;
                try {
                	// 获取最后两个站点的通过时间
                	currentTime = calTime(lastSecondStationInfo.get("TIME").toString(),
                            lastStationInfo.get("TIME").toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (currentTime==0){
                    CURRENTSPEED = 0F;
                }
                else {
                    // 计算当前速度（当前路程 / 当前时间）
                    if (lastStationInfo.get("STATIONTYPE").equals("3")){
                        // The exit station's FEEMILEAGE is treated as the trip total, as in the
                        // branch above, so the earlier stations' mileage is subtracted to get the
                        // last leg. For example, earlier stations of 10000 and 15000 with an exit
                        // value of 40000 leave 15000; over 600 s that gives 25 × 3.6 = 90.
                        long currentMileage = 0;
                        for (int i = 0;i < STATIONINFO.size() - 1;i++) {
                            try {
                                currentMileage += Long.parseLong(STATIONINFO.get(i).get("FEEMILEAGE").toString());
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        try {
                            currentMileage = Long.parseLong(lastStationInfo.get("FEEMILEAGE").toString()) - currentMileage;
                            CURRENTSPEED = (float)((double) currentMileage/currentTime*3.6);
                        }
                        catch (NumberFormatException ignored){
                        }
                    }
                    else {
                        try {
                            // For a station that is not an exit, its own FEEMILEAGE is taken as
                            // the distance of the last leg.
                            CURRENTSPEED = (float) ((double) Long.parseLong(lastStationInfo.get("FEEMILEAGE").toString()) / currentTime * 3.6);
                        } catch (NumberFormatException ignored) {

                        }
                    }
                }
            }
            // PASSSTATION keeps only time, name, type and coordinates for each station, and drops
            // the fee fields.
            Document singleStationInfo = new Document();
            ArrayList<Document> stations = new ArrayList<Document>();
            for (Document station : STATIONINFO) {
                singleStationInfo = new Document().append("TIME", station.get("TIME"))
                        .append("STATIONNAME", station.get("STATIONNAME"))
                        .append("STATIONTYPE", station.get("STATIONTYPE"))
                        .append("LONGITUDE", station.get("LONGITUDE"))
                        .append("LATITUDE", station.get("LATITUDE"));
                stations.add(singleStationInfo);
            }
            // The vehicle document's _id is the record's VEHICLEID, and with the upsert option
            // below a vehicle not yet stored is created.
            Bson filter = eq("_id", eventBody.get("VEHICLEID"));
            Bson update = null;
            // A single station means a new pass, so CURRENTSPEEDLIST is reset to empty while
            // CURRENTSPEEDHISTORY keeps growing across passes. addToSet stores a value only if it
            // is not already there, so repeated equal speeds such as 0.0 appear once.
            if (STATIONINFO.size()==1)
            update = combine(
                    set("TIME", TIME),
                    set("PASSID", eventBody.get("_id")),
                    set("ISINHIGHWAY",ISINHIGHWAY),
                    set("TOTALFEE", TOTALFEE),
                    set("TOTALFEEMILEAGE", TOTALFEEMILEAGE),
                    set("TOTALPASSTIME", TOTALPASSTIME),
                    set("CURRENTSPEED", CURRENTSPEED),
                    set("CURRENTAVGSPEED",CURRENTAVGSPEED),
                    set("MEDIATYPE",eventBody.get("MEDIATYPE")),
                    set("MEDIAID",eventBody.get("MEDIAID")),
                    set("PASSSTATION",stations),
                    set("CURRENTSPEEDLIST",new ArrayList<Float>()),
                    addToSet("CURRENTSPEEDHISTORY",CURRENTSPEED)
            );
            else {
                update = combine(
                    set("TIME", TIME),
                    set("PASSID", eventBody.get("_id")),
                    set("ISINHIGHWAY",ISINHIGHWAY),
                    set("TOTALFEE", TOTALFEE),
                    set("TOTALFEEMILEAGE", TOTALFEEMILEAGE),
                    set("TOTALPASSTIME", TOTALPASSTIME),
                    set("CURRENTSPEED", CURRENTSPEED),
                    set("CURRENTAVGSPEED",CURRENTAVGSPEED),
                    set("MEDIATYPE",eventBody.get("MEDIATYPE")),
                    set("MEDIAID",eventBody.get("MEDIAID")),
                    set("PASSSTATION",stations),
                    addToSet("CURRENTSPEEDLIST",CURRENTSPEED),
                    addToSet("CURRENTSPEEDHISTORY",CURRENTSPEED)
                );
            }
            UpdateOptions options = new UpdateOptions().upsert(true);
            vehicle.updateOne(filter, update, options);
        });
    }
    /**
     * Returns whole seconds from time1 to time2, or 0 when time2 is earlier. For example, two
     * times 90 seconds apart return 90, and the same pair swapped returns 0. Both strings are
     * parsed with the same formatter.
     */
    public static long calTime(String time1,String time2) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date1 = formatter.parse(time1);
        Date date2 = formatter.parse(time2);
        long time =(date2.getTime()-date1.getTime());
        if (time<0){
            return 0;
        }
        else{
            return time/1000;
        }
    }

    /**
     * Uses fixed database and collection names, and startListen keeps the process waiting for
     * events.
     */
    public static void main(String[] args) {
        TrafficTransactionListener w = new TrafficTransactionListener("digitaltwin","TrafficTransaction","Vehicle");
        w.startListen();
    }
}
