/* State and endpoint handlers of the backend stand-in: in-memory tables seeded from seed.json; every answer is
   computed from them and the request (fares from tariffs and haversine distances, pushes kept in an outbox). */
package com.beltelio.hbs.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

/**
 * Keeps every table in memory as rows of string fields keyed by id. The call method sends each
 * endpoint name to a handler that reads and changes those rows and answers with an Obj whose
 * Status is "1" from ok or "0" from fail. Checks for missing rows throw NoSuchElementException,
 * which call turns into a failure message.
 */
final class Backend {
    /**
     * Every call must carry KEY as Accesskey, and call checks it before any handler runs. GONE is
     * the failure message that all handlers share for a request that can no longer be acted on.
     */
    static final String KEY = "hbs-local-key", GONE = "Request is no longer available";
    /**
     * Maps each table name to the column that holds its row ids. Its insertion order is the order
     * in which the constructor creates and seeds the tables, and need and last use it to name the
     * id column.
     */
    private static final Map<String, String> IDS = new LinkedHashMap<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Pushes of these types are also stored as rows in msgs, so they show up in the Get_Msg
     * message list. Other push types reach only the outbox.
     */
    private static final List<String> INBOX = List.of("Meter_Start", "Driver_Arrival", "Share_Meter_Start");

    static {
        // Each space-separated "table=Id_Column" pair is split on "=" into a key and a value of
        // IDS.
        for (String kv : ("users=User_Id homes=Home_Id vtypes=Vehicle_Id tariffs=Tariff_Id msgs=Message_Id promos=Promo_Id discounts=Discount_Id "
                + "shares=Share_Ride_Id alerts=Ad_Id requests=Request_Id rides=Ride_Id sreqs=Share_Request_Id meters=Share_Meter_Id favs=Favorite_Id "
                + "finance=Finance_Id rewards=Reward_Id ratings=Rating_Id later=Book_Later_Id outbox=Push_Id help=Help_Id mails=Mail_Id").split(" "))
            IDS.put(kv.split("=")[0], kv.split("=")[1]);
    }

    /**
     * Table name mapped to rows by id string. Rows are kept in LinkedHashMaps, so insertion order
     * is kept; first, last and newest depend on that order.
     */
    private final Map<String, Map<String, Obj>> db = new HashMap<>();
    /**
     * The next id that add gives each table. It never falls below one more than the highest
     * numeric id stored so far.
     */
    private final Map<String, Integer> next = new HashMap<>();
    /**
     * Uploaded images by file name, such as "user3.png", filled in by register.
     */
    final Map<String, byte[]> images = new HashMap<>();
    private final Obj settings, tags;
    private final Random rnd = new Random();
    /**
     * Prefix put in front of the image paths that vehicleTypes and nearDrivers build. When it is
     * empty, those paths stay relative.
     */
    String base = "";

    /**
     * Creates an empty table for every IDS entry with ids starting at 1, then adds the seed rows
     * through add, so seeded ids push next past them. For example, seeded users with ids 1 and 5
     * leave next at 6. A seed value that is not a list is skipped, and each list element must be
     * an Obj.
     */
    Backend(Obj seed) {
        settings = seed.o("settings");
        tags = seed.o("tags");
        for (String t : IDS.keySet()) {
            db.put(t, new LinkedHashMap<>());
            next.put(t, 1);
            if (seed.get(t) instanceof List<?> l) for (Object r : l) add(t, (Obj) r);
        }
    }

    /**
     * The access key is checked before dispatch. NoSuchElementException, thrown by need and
     * vehicle, becomes a plain failure carrying its message. Any other RuntimeException is printed
     * and answered as "Server error: ...", so a handler that fails never escapes call.
     */
    Obj call(String name, Obj p, Map<String, byte[]> files) {
        if (!KEY.equals(p.s("Accesskey"))) return fail("Invalid access key");
        String uid = p.s("User_Id");
        try {
            return switch (name) {
                case "Login" -> login(p);
                case "User_Profile" -> profile(p);
                // w() with no pairs matches every row, so all homes are listed.
                case "Passenger_Home" -> ok("Icons", rows("homes", w(), "Home_Id,Home_Icon,Home_Name,Is_Active"));
                case "Vehicle_Types" -> vehicleTypes(p);
                case "Near_By_Drivers" -> nearDrivers(p);
                case "Get_Tariff" -> tariff(p);
                case "Send_Request" -> sendRequest(p);
                case "Get_Single_Request", "Get_Single_Share_Request" -> singleRequest(p, name.contains("Share"));
                case "Change_Request_Status" -> changeRequest(p);
                case "Req_Cancel_Before_Ride" -> cancelBeforeRide(p);
                case "Driver_Arrival" -> arrival(p);
                case "Meter_Start" -> meterStart(p);
                case "Resume_Ride", "Meter_Stop" -> meter(p, name.equals("Meter_Stop"));
                case "Get_Single_Ride", "Get_Single_Share_Ride" -> singleRide(p, name.contains("Share"));
                case "Send_Pay_Notification" -> payNotification(p);
                case "Accept_Payment", "Accept_Payment_Share" -> acceptPayment(p, name.contains("Share"));
                // drv on the Category decides whether the user's open items are looked up as a
                // driver or as a passenger.
                case "Check_Pending_Ride_Request" -> pending(uid, drv(p.s("Category")));
                case "Share_Rides" -> shareRides(p);
                case "Share_Request" -> shareRequest(p);
                case "Change_Share_Request_Status" -> changeShareRequest(p);
                case "Share_Meters" -> ok("Meters", rows("meters", w("Share_Ride_Id", p.s("Share_Ride_Id")), "Share_Meter_Id,Share_Request_Id,User_Id,"
                        + "User_Name,Mobile_No,Pick_Locations,Passenger_Ride_Code,Distance,Distance_Price,Share_Meter_Status,Payments_Received"));
                case "Share_Meter_Start", "Share_Meter_Stop" -> shareMeter(p, name.endsWith("Stop"));
                case "Finance_List" -> financeList(uid);
                case "Check_Finance" -> checkFinance(uid);
                case "Add_Money" -> addMoney(p);
                case "Rewards" -> ok("Rewards", newest(rows("rewards", w("User_Id", uid), "Reward_Id,Amount_Sign,Reward_Amount,Reward_Decription,Reward_Date,"
                        + "Ride_Id,Share_Meter_Id")), "Rewards_Total", m(total("rewards", uid, "Reward_Amount")));
                case "Request_List" -> requestList(p);
                case "Request_List_Single" -> requestListSingle(p);
                case "Send_Ride_Email" -> rideEmail(p);
                // Each alert is tested against its own Radius, in km, from the caller's Latitude
                // and Longitude.
                case "Near_By_Alerts" -> ok("Nearby_Alerts", rows("alerts", x -> km(p, "", x, "") <= x.d("Radius"), "Ad_Id,Ad_Name"));
                case "Add_Help_Comments" -> ok("Message", "Help is on the way", "Help_Id", add("help", p.copy("User_Id,Comment").with("Date", now())).s("Help_Id"));
                case "Add_Ratings" -> addRating(p);
                case "Ratings_Tags" -> ok("Rating_Comments", tags.get(drv(p.s("Category")) ? "Driver" : "Client"));
                case "Get_Driver_Rating" -> driverRating(uid);
                // Messages stored with User_Id "0" go to every user. The "0|" alternative adds
                // them to the user's own messages, and newest puts the latest first.
                case "Get_Msg" -> ok("Message_Array", newest(rows("msgs", w("User_Id", "0|" + uid), "Message_Id,Title,Image,Message,Date")));
                case "Promo_List" -> ok("Promo", rows("promos", w("Is_Active", "1"), "Promo_Id,Title,Description,Promo_Image"));
                case "Check_Promo_Code" -> checkPromo(p);
                case "Favorite" -> ok("Favorite", rows("favs", w("User_Id", uid), "Favorite_Id,Favorite_Name,Favorite_Latitude,Favorite_Longitude,Favorite_Gps"));
                case "Favorite_Add_Del" -> favorite(p);
                case "Book_Later_List" -> ok("Book_Later", rows("later", w(drv(p.s("Category")) ? "Driver_Id" : "Passenger_Id", uid),
                        "Book_Later_Id,Booked_Date,Estimated_Price,Pick_Locations,Drop_Locations,Payment_Type"));
                // remove returns null when no booking has that id, and that null chooses the
                // failure.
                case "Book_Later_Del" -> db.get("later").remove(p.s("Book_Later_Id")) == null ? fail("Booking not found") : ok("Message", "Booking cancelled");
                case "Forgot_Password" -> forgot(p);
                case "Register" -> register(p, files);
                case "Resend_Otp" -> resendOtp(p);
                case "Update_Verify_Status" -> verify(p);
                case "Driver_Home_Update" -> driverHome(p);
                case "Driver_Dt_Update" -> driverDt(p);
                case "Update_User_Gps" -> gps(p);
                // need fails with "No such User_Id" for an unknown user. Otherwise a QB_Call push
                // with Id "0" is queued for that user's outbox.
                case "Send_Push" -> ok("Message", push(need("users", uid).s("User_Id"), "QB_Call", "0", "Incoming call", "Incoming call"));
                default -> fail("Unknown endpoint " + name);
            };
        } catch (NoSuchElementException e) {
            return fail(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail("Server error: " + e);
        }
    }

    /**
     * The Email_Id field matches either the email, ignoring case, or the mobile number exactly. An
     * empty identifier matches nobody. Through sameCategory, Driver and Staff_Driver accounts can
     * log in under either category. A non-empty Token replaces the stored one.
     */
    private Obj login(Obj p) {
        String e = p.s("Email_Id").trim();
        Obj u = first("users", x -> !e.isEmpty() && (x.s("Email_Id").equalsIgnoreCase(e) || x.is("Mobile_No", e)) && x.is("Password", p.s("Password"))
                && sameCategory(x, p.s("Category")));
        if (u == null) return fail("Invalid login details");
        if (!p.s("Token").isEmpty()) u.put("Token", p.s("Token"));
        return ok("Message", "Welcome " + u.s("User_Name"), "User", u.copy("User_Id,Category,User_Name,Email_Id,Mobile_No"), "Settings", settings.o("app"));
    }

    /**
     * The Vehicle defaults (offline, Trip_Mode 1, destination mode off, share off) are put first
     * so that any values the user has stored override them through putAll.
     */
    private Obj profile(Obj p) {
        Obj u = need("users", p.s("User_Id"));
        if (!p.s("Token").isEmpty()) u.put("Token", p.s("Token"));
        Obj v = new Obj().with("Is_Online", "0", "Trip_Mode", "1", "DT_Active", "0", "Share_Status", "0");
        v.putAll(u.o("Vehicle"));
        return ok("User", u.copy("User_Id,Category,User_Name,Email_Id,Mobile_No,Profile_Image,Login_Type,Max_Radius,Commission_Block,"
                + "Commission_Block_Message,IB,Road_Hire"), "Vehicle", v, "Rate", rate(u.s("User_Id")));
    }

    /**
     * A driver category is kept as given, and any other category becomes Client. A clash on email
     * (ignoring case) or mobile is refused. The OTP is stored in the user row, recorded in mails
     * under the mobile number, and also returned in the answer.
     */
    private Obj register(Obj p, Map<String, byte[]> files) {
        String e = p.s("Email_Id").trim(), mob = p.s("Mobile_No").trim(), otp = otp();
        if (e.isEmpty() || mob.isEmpty() || p.s("Password").isEmpty() || p.s("User_Name").isEmpty()) return fail("Missing required fields");
        if (first("users", x -> x.s("Email_Id").equalsIgnoreCase(e) || x.is("Mobile_No", mob)) != null) return fail("Email or mobile already registered");
        Obj u = add("users", p.copy("User_Name,Email_Id,Password,Mobile_No,Gender,NIC,Device_Id,Device_Name,Token,Latitude,Longitude,Referred_By").with(
                "Category", drv(p.s("Category")) ? p.s("Category") : "Client", "Login_Type", "App", "Profile_Image", "", "Max_Radius", "10",
                "Commission_Block", "0", "IB", "0", "Road_Hire", "0", "Is_Verified", "0", "OTP_Number", otp));
        String id = u.s("User_Id");
        byte[] img = files.get("Profile_Image");
        // The image is kept only when the upload is not empty. It is stored as "user<id>.png", for
        // example "user12.png", and that name goes into the row.
        if (img != null && img.length > 0) images.put(u.with("Profile_Image", "user" + id + ".png").s("Profile_Image"), img);
        mail(mob, "OTP", "Your verification code is " + otp);
        return ok("Message", "Registered, please verify your mobile", "User_Id", id, "OTP_Number", otp);
    }

    /**
     * A new OTP replaces the stored one, so the earlier code no longer matches.
     */
    private Obj resendOtp(Obj p) {
        Obj u = first("users", w("Mobile_No", p.s("Mobile_No").trim()));
        // A blank number is refused even if the lookup found a user, because the lookup uses the
        // trimmed number and could match a row whose mobile is empty.
        if (u == null || p.s("Mobile_No").isBlank()) return fail("Mobile number not registered");
        mail(u.s("Mobile_No"), "OTP", "Your verification code is " + u.with("OTP_Number", otp()).s("OTP_Number"));
        return ok("Message", "A new code was sent to " + u.s("Mobile_No"), "OTP_Number", u.s("OTP_Number"));
    }

    private Obj verify(Obj p) {
        Obj u = need("users", p.s("User_Id"));
        if (!u.is("Mobile_No", p.s("Mobile_No"))) return fail("Mobile number does not match");
        u.put("Is_Verified", "1");
        return ok("Message", "Mobile number verified");
    }

    /**
     * The mobile number is an extra check only when it is given. The new password is a random
     * six-digit number from 100000 to 999999 that overwrites the old one and is recorded in mails.
     */
    private Obj forgot(Obj p) {
        String e = p.s("Email_Id").trim(), mob = p.s("Mobile_No").trim();
        Obj u = first("users", x -> !e.isEmpty() && x.s("Email_Id").equalsIgnoreCase(e) && (mob.isEmpty() || x.is("Mobile_No", mob)) && sameCategory(x, p.s("Category")));
        if (u == null) return fail("No account matches these details");
        mail(u.s("Email_Id"), "Password reset", "Your new password is " + u.with("Password", String.valueOf(100000 + rnd.nextInt(900000))).s("Password"));
        return ok("Message", "A new password was sent to " + u.s("Email_Id"));
    }

    /**
     * user returns null for an unknown id, and vehicle then throws "No such driver". Any update
     * type containing "Logout" clears the token and becomes Is_Online=0. Is_Online takes only 0 or
     * 1. Trip_Mode takes 1, or 1 to 3 when Share_Status is "1"; for example, Trip_Mode "2" with
     * Share_Status "0" fails.
     */
    private Obj driverHome(Obj p) {
        Obj u = user(p.s("User_Id")), v = vehicle(u);
        String val = p.s("Value"), t = p.s("Update_Type");
        if (t.contains("Logout")) {
            u.put("Token", "");
            val = "0";
            t = "Is_Online";
        }
        if (!t.equals("Is_Online") && !t.equals("Trip_Mode")) return fail("Unknown update type");
        if (!val.matches(t.equals("Is_Online") ? "[01]" : v.is("Share_Status", "1") ? "[123]" : "1")) return fail("This value is not allowed");
        v.put(t, val);
        return ok("Message", "Updated");
    }

    private Obj driverDt(Obj p) {
        Obj v = vehicle(user(p.s("User_Id")));
        v.putAll(p.copy("DT_GPS_Latitude,DT_GPS_Longitude,DT_GPS_Text"));
        // Any DT_Active other than "1" is stored as "0".
        v.put("DT_Active", p.is("DT_Active", "1") ? "1" : "0");
        return ok("Message", v.is("DT_Active", "1") ? "Destination mode on" : "Destination mode off");
    }

    /**
     * Both coordinates must be present before anything is stored. For each running ride of this
     * driver, the straight-line step from Last_ to the new point is added to Gps_Km. For example,
     * 1.2 km plus a 0.3 km step gives 1.5, and Last_ then moves to the new point.
     */
    private Obj gps(Obj p) {
        Obj u = need("users", p.s("User_Id"));
        String la = p.s("Latitude"), lo = p.s("Longitude");
        if (la.isEmpty() || lo.isEmpty()) return fail("Invalid location");
        u.with("Latitude", la, "Longitude", lo);
        // A running ride's live distance grows with the driver's heartbeat until the phone's meter track is handed over.
        for (Obj r : find("rides", w("Driver_Id", u.s("User_Id"), "Status", "running")))
            r.with("Gps_Km", "" + (r.d("Gps_Km") + km(r, "Last_", p, ""))).with("Last_Latitude", la, "Last_Longitude", lo);
        return ok("Message", "Location updated");
    }

    /**
     * The stored Icon name is removed and replaced by three URLs. For example, "car" becomes base
     * + "images/vehicles/car.png", "car_busy.png" and "car_map.png".
     */
    private Obj vehicleTypes(Obj p) {
        List<Obj> l = rows("vtypes", w("Home_Id", p.s("Home_Id")), "Vehicle_Id,Vehicle_Name,Tariff_Id,Icon");
        for (Obj v : l) {
            String i = base + "images/vehicles/" + v.remove("Icon");
            v.with("Vehicle_Icon", i + ".png", "Vehicle_Icon_Busy", i + "_busy.png", "Vehicle_Available_Icon", i + "_map.png");
        }
        return ok("Vehicle", l);
    }

    /**
     * The radius defaults to 10 km when Max_Radius is empty. A driver is skipped when offline, on
     * another vehicle type, in Trip_Mode 2 or out of range. Busy drivers are still listed, but
     * with Available "0". The list is sorted nearest first by the formatted Distance.
     */
    private Obj nearDrivers(Obj p) {
        double rad = p.s("Max_Radius").isEmpty() ? 10 : p.d("Max_Radius");
        List<Obj> l = new ArrayList<>();
        for (Obj u : all("users")) {
            Obj v = u.o("Vehicle");
            double km = km(p, "", u, "");
            if (!drv(u.s("Category")) || !v.is("Vehicle_Id", p.s("Vehicle_Id")) || !v.is("Is_Online", "1") || v.is("Trip_Mode", "2") || km > rad) continue;
            Obj o = u.copy("User_Id,Latitude,Longitude,Commission_Block,User_Name").with("Available", busy(u.s("User_Id")) ? "0" : "1",
                    "Profile_Image", base + "images/users/" + u.s("Profile_Image"), "Distance", m(km));
            o.putAll(v.copy("Vehicle_Brand,Brand_Model,Vehicle_Reg_Number,Vehicle_Id"));
            l.add(o);
        }
        l.sort(Comparator.comparingDouble(o -> o.d("Distance")));
        return ok("Drivers", l);
    }

    /**
     * Without a drop point the distance is 0, so the price is just Min_Fare.
     */
    private Obj tariff(Obj p) {
        Obj t = need("tariffs", p.s("Tariff_Id"));
        double km = p.s("Drop_Latitude").isEmpty() ? 0 : km(p, "Pick_", p, "Drop_");
        return ok("Tariff", tariffKeys(t).with("Price", m(distancePrice(t, km)), "Distance", m(km)));
    }

    /**
     * The driver must be online and not busy. The tariff comes from the requested vehicle type
     * when that type exists, otherwise from the driver's own vehicle type. Created_Ms starts the
     * window in which live counts the request as still offered. The request is stored as pending
     * and a New_Request push is queued for the driver.
     */
    private Obj sendRequest(Obj p) {
        Obj d = need("users", p.s("Driver_Id")), pa = need("users", p.s("Passenger_Id"));
        if (!d.o("Vehicle").is("Is_Online", "1") || busy(d.s("User_Id"))) return fail("Driver is not available");
        Obj vt = opt("vtypes", get("vtypes", p.s("Vehicle_Id")) != null ? p.s("Vehicle_Id") : d.o("Vehicle").s("Vehicle_Id"));
        Obj r = add("requests", p.copy("Pick_Latitude,Pick_Longitude,Pick_Locations,Drop_Latitude,Drop_Longitude,Drop_Locations,Passenger_Id,Driver_Id,"
                + "Vehicle_Id,Home_Id,Estimated_Price,Discount_Id,Payment_Type").with("Tariff_Id", vt.s("Tariff_Id"),
                "Corporate", pa.is("Passenger_Corporate", "1") ? "1" : "0", "Status", "pending", "Created_Ms", "" + System.currentTimeMillis()));
        push(d.s("User_Id"), "New_Request", r.s("Request_Id"), "New ride request", "Pickup: " + r.s("Pick_Locations"));
        return ok("Message", "Request sent", "Request_Id", r.s("Request_Id"));
    }

    /**
     * With Check_Ride=Yes, a request that already has a ride answers Status "2" with its Ride_Id.
     * The driver's screen accepts only a live pending request or one that is accepted or arrived.
     * The passenger's screen accepts pending to started whatever the age. Time is 2 min per km, at
     * least 1: 2.4 km gives 5 min and 0.2 km gives 1 min.
     */
    private Obj singleRequest(Obj p, boolean share) {
        Obj r = share ? get("sreqs", p.s("Share_Request_Id")) : get("requests", p.s("Request_Id"));
        if (r == null) return fail("Request not found");
        Obj ride = share ? null : first("rides", w("Request_Id", r.s("Request_Id")));
        if (p.is("Check_Ride", "Yes") && ride != null) return new Obj().with("Status", "2", "Message", "Ride started", "Ride_Id", ride.s("Ride_Id"));
        if (p.is("Driver_Home", "Yes") ? !live(r) && !r.is("Status", "accepted", "arrived") : !r.is("Status", "pending", "accepted", "arrived", "started")) return fail(GONE);
        Obj d = user(r.s("Driver_Id")), h = opt("homes", r.s("Home_Id")), o = driverView(d);
        double km = km(d, "", r, "Pick_");
        o.putAll(r.copy("Pick_Latitude,Pick_Longitude,Pick_Locations,Drop_Latitude,Drop_Longitude,Drop_Locations,Corporate,Estimated_Price,Payment_Type"));
        return ok("Message", "", "Ride_Id", "0", "Request", o.with("Distance", m(km) + " km", "Time", Math.max(1, Math.round(km * 2)) + " min",
                "Home_Icon", h.s("Home_Icon"), "Trip_Display", h.s("Home_Name"), "_Share_Ride_Id", r.s("Share_Ride_Id"),
                "User_Name", p.is("Driver_Home", "Yes") ? opt("users", r.s("Passenger_Id")).s("User_Name") : o.s("User_Name")));
    }

    /**
     * Accept needs a live request and a driver who is not busy. Cancel sets declined on a pending
     * request and rejected on an accepted or arrived one. Any other status answers GONE.
     */
    private Obj changeRequest(Obj p) {
        Obj r = need("requests", p.s("Request_Id"));
        String id = r.s("Request_Id"), pass = r.s("Passenger_Id"), dId = r.s("Driver_Id"), name = user(dId).s("User_Name");
        if (p.is("Request_Status", "Accept")) {
            if (!live(r)) return fail(GONE);
            if (busy(dId)) return fail("Finish your current trip first");
            // This loop also marks the request being accepted as cancelled, because it is one of
            // the passenger's pending requests. The next line must therefore run after the loop so
            // that it ends as accepted.
            for (Obj o : find("requests", w("Passenger_Id", pass, "Status", "pending"))) o.put("Status", "cancelled");
            r.put("Status", "accepted");
            push(pass, "Request_Accept", id, "Request accepted", name + " accepted your request");
            return ok("Message", "Request accepted");
        }
        if (!p.is("Request_Status", "Cancel")) return fail("Unknown request status");
        // A pending request tells the passenger it was declined. For an accepted or arrived
        // request, a Client cancelling notifies the driver, and anyone else notifies the
        // passenger.
        if (r.is("Status", "pending")) push(pass, "Request_Cancel", id, "Request declined", name + " declined your request");
        else if (r.is("Status", "accepted", "arrived")) push(p.is("Category", "Client") ? dId : pass, "Request_Reject", id, "Trip cancelled",
                p.s("Cancel_Reason").isEmpty() ? "The trip was cancelled" : p.s("Cancel_Reason"));
        else return fail(GONE);
        r.with("Status", r.is("Status", "pending") ? "declined" : "rejected", "Cancel_Reason", p.s("Cancel_Reason"));
        return ok("Message", "Request cancelled");
    }

    /**
     * Request_Id may list several ids separated by commas. Unknown ids, other passengers' requests
     * and requests that are no longer active are skipped silently, so the answer is always ok.
     * Only drivers who had already accepted are pushed.
     */
    private Obj cancelBeforeRide(Obj p) {
        for (String id : p.s("Request_Id").split(",")) {
            Obj r = get("requests", id.trim());
            if (r == null || !r.is("Passenger_Id", p.s("Passenger_Id")) || !r.is("Status", "pending", "accepted", "arrived")) continue;
            if (!r.is("Status", "pending")) push(r.s("Driver_Id"), "Request_Reject", id.trim(), "Trip cancelled", "The passenger cancelled");
            r.put("Status", "cancelled");
        }
        return ok("Message", "Requests cancelled");
    }

    /**
     * An arrived request may be marked again, which notifies the passenger again.
     */
    private Obj arrival(Obj p) {
        Obj r = get("requests", p.s("Request_Id"));
        if (r == null || !r.is("Status", "accepted", "arrived")) return fail("Request is not active");
        r.put("Status", "arrived");
        push(r.s("Passenger_Id"), "Driver_Arrival", r.s("Request_Id"), "Driver arrived", user(r.s("Driver_Id")).s("User_Name") + " has arrived");
        return ok("Message", "Passenger notified");
    }

    /**
     * A driver may have only one running ride. Request_Id "0" means road hire: a request is made
     * up from the driver's vehicle with passenger "0" and Cash. Road hire needs Road_Hire "1" and
     * no commission block. Otherwise the request must be accepted or arrived and belong to this
     * driver.
     */
    private Obj meterStart(Obj p) {
        Obj d = user(p.s("User_Id")), v = vehicle(d);
        String dId = d.s("User_Id");
        if (first("rides", w("Driver_Id", dId, "Status", "running")) != null) return fail("A meter is already running");
        boolean hire = p.is("Request_Id", "0");
        Obj r = hire ? new Obj().with("Vehicle_Id", v.s("Vehicle_Id"), "Tariff_Id", opt("vtypes", v.s("Vehicle_Id")).s("Tariff_Id"),
                "Passenger_Id", "0", "Payment_Type", "Cash") : get("requests", p.s("Request_Id"));
        if (!hire && (r == null || !r.is("Status", "accepted", "arrived") || !r.is("Driver_Id", dId))) return fail("Request is not active");
        if (hire && (!d.is("Road_Hire", "1") || d.is("Commission_Block", "1"))) return fail("Road hire is not allowed");
        Obj pa = hire ? new Obj() : user(r.s("Passenger_Id")), ride = new Obj();
        // The ride begins as a copy of the request's fields and is then overridden. The request
        // has no Ride_Id, so add gives the ride a new id. Last_ starts at the pickup point so that
        // gps can add distance from there.
        ride.putAll(r);
        add("rides", ride.with("Request_Id", p.s("Request_Id"), "Driver_Id", dId, "Pick_Address", p.s("Pick_Address"), "Drop_Address", r.s("Drop_Locations"),
                "Pick_Latitude", p.s("Pick_Latitude"), "Pick_Longitude", p.s("Pick_Longitude"), "Last_Latitude", p.s("Pick_Latitude"), "Last_Longitude",
                p.s("Pick_Longitude"), "Distance", "0.00", "Passenger_Outstanding", m(pa.d("Outstanding")), "Passenger_Corporate", pa.is("Passenger_Corporate", "1") ? "1" : "0",
                "Road_Hire", hire ? "1" : "0", "Start_Time", now(), "Stop_Time", "", "Status", "running", "Pay_Selected", "0", "Payments_Received", "0"));
        String id = ride.s("Ride_Id");
        ride.putAll(tariffKeys(opt("tariffs", ride.s("Tariff_Id"))));
        // The ride code comes from the id, for example id 7 gives R1007. fare runs once the tariff
        // keys are present, so Grand_Total already includes the passenger's outstanding amount.
        fare(ride.with("Ride_Code", "R" + (1000 + Integer.parseInt(id)), "Wait_Seconds", "0"));
        if (!hire) {
            r.put("Status", "started");
            push(r.s("Passenger_Id"), "Meter_Start", id, "Trip started", "Your trip " + ride.s("Ride_Code") + " has started");
        }
        return ok("Message", "Meter started", "Ride_Id", id);
    }

    /** Resume_Ride adds the phone's meter track (then cleared there) to the ride; Meter_Stop adds the rest, ends the ride and fixes the fare. */
    private Obj meter(Obj p, boolean stop) {
        Obj r = get("rides", p.s("Ride_Id"));
        if (r == null || !r.is("Status", "running")) return fail("Ride is not running");
        // Distance and Wait_Seconds sent by the phone are increments that are added to the ride:
        // 2.50 + 1.25 gives 3.75, and 90 s + 30 s gives 120 s. Gps_Km is reset because the phone's
        // track now covers that stretch.
        r.with("Distance", m(r.d("Distance") + p.d("Distance")), "Wait_Seconds", "" + ((long) r.d("Wait_Seconds") + (long) p.d("Wait_Seconds")), "Gps_Km", "0");
        if (!p.s("Latitude").isEmpty()) r.with("Last_Latitude", p.s("Latitude"), "Last_Longitude", p.s("Longitude"));
        fare(r);
        if (!stop) return ok("Message", "Ride resumed");
        // The drop point is the last known position.
        r.with("Drop_Latitude", r.s("Last_Latitude"), "Drop_Longitude", r.s("Last_Longitude"), "Drop_Address", p.s("Drop_Address"), "Stop_Time", now(), "Status", "stopped");
        // Road hire has no passenger to pay, so it is settled as cash at once. Otherwise the
        // passenger is pushed the total.
        if (r.is("Road_Hire", "1")) settle(r, "Cash", r.s("Ride_Id"), "0");
        else push(r.s("Passenger_Id"), "Meter_Stop", r.s("Ride_Id"), "Trip ended", "Total LKR " + r.s("Grand_Total"));
        return ok("Message", "Meter stopped");
    }

    /** A ride or a share meter with the driver's details; share meters show the driver's live position. */
    private Obj singleRide(Obj p, boolean share) {
        Obj r = share ? need("meters", p.s("Share_Meter_Id")) : need("rides", p.s("Ride_Id")), o = new Obj();
        Obj d = user(r.s("Driver_Id"));
        // o is a separate Obj, so the distance and fare recomputed for a running ride, which
        // include Gps_Km, go only into the answer and not into the stored ride.
        o.putAll(r);
        o.putAll(driverView(d));
        if (share) o.with("Last_Latitude", d.s("Latitude"), "Last_Longitude", d.s("Longitude"));
        else if (r.is("Status", "running")) fare(o.with("Distance", m(r.d("Distance") + r.d("Gps_Km"))));
        return ok("Ride", o, "Rate", o.s("Rate"));
    }

    /**
     * Ride_Id "0" or empty means a share meter. Pay_Selected "1" keeps pending from offering the
     * item for payment again. The push type is built from the type, for example "Pay_Card" or
     * "Share_Pay_Cash".
     */
    private Obj payNotification(Obj p) {
        String t = p.s("Payment_Type");
        boolean share = p.is("Ride_Id", "0", "");
        Obj r = share ? get("meters", p.s("Share_Meter_Id")) : get("rides", p.s("Ride_Id"));
        if (!t.matches("Cash|Card|Corporate")) return fail("Unknown payment type");
        if (!due(r, share)) return fail("Nothing to pay");
        r.with("Payment_Type", t, "PaymentNo", p.s("PaymentNo"), "Pay_Selected", "1");
        push(r.s("Driver_Id"), (share ? "Share_Pay_" : "Pay_") + t, r.s(share ? "Share_Meter_Id" : "Ride_Id"), "Payment", "The passenger pays LKR " + r.s("Grand_Total") + " by " + t);
        return ok("Message", "Driver notified");
    }

    /**
     * After settling, the request or share request behind the ride or meter is marked completed
     * when it still exists.
     */
    private Obj acceptPayment(Obj p, boolean share) {
        Obj r = share ? get("meters", p.s("Share_Meter_Id")) : get("rides", p.s("Ride_Id"));
        if (!due(r, share)) return fail("Nothing awaits payment");
        settle(r, p.s("Payment_Type"), share ? "0" : r.s("Ride_Id"), share ? r.s("Share_Meter_Id") : "0");
        Obj q = get(share ? "sreqs" : "requests", r.s(share ? "Share_Request_Id" : "Request_Id"));
        if (q != null) q.put("Status", "completed");
        return ok("Message", "Payment accepted", "Share_Ride_Id", share ? r.s("Share_Ride_Id") : "0");
    }

    /**
     * An item awaits payment when it exists, is finished (a ride "stopped", a meter with
     * Share_Meter_Status "2") and has no Payments_Received "1". That last check stops a second
     * payment from being settled.
     */
    private static boolean due(Obj r, boolean share) {
        return r != null && (share ? r.is("Share_Meter_Status", "2") : r.is("Status", "stopped")) && !r.is("Payments_Received", "1");
    }

    /** Paid ride or share meter: driver ledger (commission on cash, fare less commission otherwise) and the passenger's reward. */
    private void settle(Obj r, String type, String rideId, String meterId) {
        // An empty payment type counts as Cash.
        type = type.isEmpty() ? "Cash" : type;
        // With Grand_Total 1000 and Commission_Percent 10, com is 100. On cash the driver's ledger
        // gets -100, since the driver holds the fare. On card the ledger gets +900.
        double total = r.d("Grand_Total"), com = total * settings.d("Commission_Percent") / 100;
        String code = r.s(meterId.equals("0") ? "Ride_Code" : "Passenger_Ride_Code");
        r.with("Payment_Type", type, "Payments_Received", "1", "Paid_Time", now(), "Driver_Earning", m(total - com));
        // Only rides get Status "paid". Meters keep Share_Meter_Status "2" and rely on
        // Payments_Received.
        if (meterId.equals("0")) r.put("Status", "paid");
        if (type.equals("Cash")) fin(r.s("Driver_Id"), "-", com, "Commission for " + code + " (Cash)", rideId, meterId);
        else fin(r.s("Driver_Id"), "+", total - com, "Fare for " + code + " (" + type + ") less commission", rideId, meterId);
        Obj pa = user(r.s("Passenger_Id"));
        // Road hire has Passenger_Id "0", which matches no user, so no reward or outstanding reset
        // follows.
        if (pa == null) return;
        // The outstanding amount was already folded into Grand_Total by fare, so paying it clears
        // the balance.
        pa.put("Outstanding", "0.00");
        // With Reward_Percent 2 on 1000, a reward row of 20.00 is added. A zero percent adds
        // nothing.
        double amount = total * settings.d("Reward_Percent") / 100;
        if (amount > 0) add("rewards", new Obj().with("User_Id", pa.s("User_Id"), "Amount_Sign", "+", "Reward_Amount", m(amount), "Reward_Decription",
                "Reward for trip " + code, "Reward_Date", now(), "Ride_Id", rideId, "Share_Meter_Id", meterId));
    }

    /**
     * Every field is the id of the user's newest matching row, or "0" from last when none matches.
     * The payment and share-passenger fields are filled only for passengers, and
     * Pending_Request_Id only for drivers. A driver's Share_Ride_Id comes from the newest meter
     * that is not yet paid.
     */
    private Obj pending(String u, boolean driver) {
        String k = driver ? "Driver_Id" : "Passenger_Id";
        Obj open = get("meters", last("meters", w(k, u, "Payments_Received", "0")));
        return ok("Request_Id", last("requests", w(k, u, "Status", "accepted|arrived")), "Ride_Id", last("rides", w(k, u, "Status", "running")),
                "Payment_Ride_Id", driver ? "0" : last("rides", w(k, u, "Status", "stopped", "Pay_Selected", "0")),
                "Payment_Share_Meter_Id", driver ? "0" : last("meters", w(k, u, "Share_Meter_Status", "2", "Pay_Selected", "0")),
                "Share_Request_Id", driver ? "0" : last("sreqs", w(k, u, "Status", "pending|accepted")),
                "Share_Meter_Id", driver ? "0" : last("meters", w(k, u, "Share_Meter_Status", "1")),
                "Share_Ride_Id", driver && open != null ? open.s("Share_Ride_Id") : "0",
                "Pending_Request_Id", driver ? last("requests", x -> x.is(k, u) && live(x)) : "0");
    }

    /**
     * The first vehicle type of the home supplies Vehicle_Id and Tariff_Id, which stay empty when
     * the home has none. Only open or running shares with a free seat are listed. Distance is the
     * nearest leg to the pickup, and a share with no legs gets Double.MAX_VALUE and sorts last.
     */
    private Obj shareRides(Obj p) {
        String home = p.s("Home_Id");
        Obj vt = Objects.requireNonNullElseGet(first("vtypes", w("Home_Id", home)), Obj::new);
        List<Obj> l = new ArrayList<>();
        for (Obj s : find("shares", x -> x.is("Home_Id", home) && x.is("Status", "open", "running") && x.d("Book_Seats") < x.d("Seats_Offer"))) {
            double near = Double.MAX_VALUE;
            for (Object leg : (List<?>) s.get("Legs")) near = Math.min(near, km(p, "Pick_", (Obj) leg, ""));
            l.add(s.copy("Share_Ride_Id,Start_Date,Start_Time,Start_Address,Stop_Address,Book_Seats,Seats_Offer").with("Legs", s.get("Legs"), "Distance", m(near)));
        }
        l.sort(Comparator.comparingDouble(o -> o.d("Distance")));
        return ok("Vehicle_Id", vt.s("Vehicle_Id"), "Tariff_Id", vt.s("Tariff_Id"), "Share_Ride_Array", l);
    }

    /**
     * Free seats are checked here, but a seat is booked only when the driver accepts.
     */
    private Obj shareRequest(Obj p) {
        Obj s = get("shares", p.s("Share_Ride_Id")), pa = user(p.s("Passenger_Id"));
        if (s == null || pa == null || !s.is("Status", "open", "running") || s.d("Book_Seats") >= s.d("Seats_Offer")) return fail("No free seat on this ride");
        Obj r = add("sreqs", p.copy("Share_Ride_Id,Passenger_Id,Pick_Latitude,Pick_Longitude,Pick_Locations,Drop_Latitude,Drop_Longitude,Drop_Locations,"
                + "Payment_Type,Estimated_Price").with("Driver_Id", s.s("Driver_Id"), "Home_Id", s.s("Home_Id"), "Vehicle_Id", s.s("Vehicle_Id"),
                "Tariff_Id", opt("vtypes", s.s("Vehicle_Id")).s("Tariff_Id"), "Corporate", pa.is("Passenger_Corporate", "1") ? "1" : "0", "Status", "pending"));
        push(s.s("Driver_Id"), "New_Share_Request", r.s("Share_Request_Id"), "New share request", "Pickup: " + r.s("Pick_Locations"));
        return ok("Message", "Request sent to the driver", "Share_Request_Id", r.s("Share_Request_Id"));
    }

    /**
     * Accepting a pending request when a seat is free books the seat and creates a meter in state
     * "0", not started. Cancelling is allowed while the request is pending or accepted and its
     * meter, if any, has not started. Removing that meter gives its seat back.
     */
    private Obj changeShareRequest(Obj p) {
        Obj r = need("sreqs", p.s("Share_Request_Id"));
        Obj s = get("shares", r.s("Share_Ride_Id")), pa = user(r.s("Passenger_Id")), mt = first("meters", w("Share_Request_Id", r.s("Share_Request_Id")));
        int seats = (int) s.d("Book_Seats");
        if (p.is("Request_Status", "Accept")) {
            if (!r.is("Status", "pending") || seats >= s.d("Seats_Offer")) return fail("No free seat on this ride");
            s.put("Book_Seats", "" + (seats + 1));
            Obj m = new Obj();
            // The request is set to accepted before it is copied, so the meter carries Status
            // accepted. The copy has no Share_Meter_Id, so add gives it a new one.
            m.putAll(r.with("Status", "accepted"));
            add("meters", m.with("User_Id", pa.s("User_Id"), "User_Name", pa.s("User_Name"), "Mobile_No", pa.s("Mobile_No"), "Pick_Address", r.s("Pick_Locations"),
                    "Drop_Address", r.s("Drop_Locations"), "Distance", "0.00", "Passenger_Outstanding", m(pa.d("Outstanding")), "Passenger_Corporate", r.s("Corporate"),
                    "Share_Meter_Status", "0", "Payments_Received", "0", "Pay_Selected", "0", "Start_Time", "", "Stop_Time", ""));
            // For example, meter id 4 gets the code S1004.
            fare(m.with("Passenger_Ride_Code", "S" + (1000 + Integer.parseInt(m.s("Share_Meter_Id")))));
            return ok("Message", "Request accepted");
        }
        if (!p.is("Request_Status", "Cancel") || !r.is("Status", "pending", "accepted") || mt != null && !mt.is("Share_Meter_Status", "0"))
            return fail(GONE);
        if (mt != null) {
            db.get("meters").remove(mt.s("Share_Meter_Id"));
            s.put("Book_Seats", "" + (seats - 1));
        }
        r.with("Status", r.is("Status", "pending") ? "declined" : "rejected", "Cancel_Reason", p.s("Cancel_Reason"));
        // A Client cancelling notifies the driver, and otherwise the passenger is told the driver
        // declined.
        if (p.is("Category", "Client")) push(r.s("Driver_Id"), "Share_Request_Reject", r.s("Share_Request_Id"), "Share request cancelled", "The passenger cancelled");
        else push(pa.s("User_Id"), "Share_Request_Reject", r.s("Share_Request_Id"), "Share request declined", "The driver declined your share request");
        return ok("Message", "Request cancelled");
    }

    /**
     * Start needs Share_Meter_Status "0" and stop needs "1". Start also marks the share request
     * started and the whole share running.
     */
    private Obj shareMeter(Obj p, boolean stop) {
        Obj m = get("meters", p.s("Share_Meter_Id"));
        if (m == null || !m.is("Share_Meter_Status", stop ? "1" : "0")) return fail(stop ? "Meter is not running" : "Meter cannot be started");
        Obj s = get("shares", m.s("Share_Ride_Id"));
        String id = m.s("Share_Meter_Id"), code = m.s("Passenger_Ride_Code");
        if (!stop) {
            m.with("Share_Meter_Status", "1", "Start_Time", now());
            get("sreqs", m.s("Share_Request_Id")).put("Status", "started");
            s.put("Status", "running");
            push(m.s("Passenger_Id"), "Share_Meter_Start", id, "Trip started", "Your share trip " + code + " has started");
            return ok("Message", "Meter started");
        }
        // Unlike meter, Distance here is the whole trip as sent by the phone and replaces the
        // stored value. Status "2" makes the meter due for payment, and the seat is freed, with
        // Book_Seats never going below 0.
        fare(m.with("Share_Meter_Status", "2", "Distance", m(p.d("Distance")), "Stop_Time", now()));
        s.put("Book_Seats", "" + Math.max(0, (int) s.d("Book_Seats") - 1));
        push(m.s("Passenger_Id"), "Share_Meter_Stop", id, "Trip ended", "Total LKR " + m.s("Grand_Total"));
        return ok("Message", "Meter stopped");
    }

    /**
     * Today's earnings count paid rows whose Paid_Time starts with today's date, the first 10
     * characters "yyyy-MM-dd" of now. The distance sums every paid ride and meter of the driver.
     */
    private Obj financeList(String u) {
        double today = 0, dist = 0;
        List<Obj> paid = find("rides", w("Driver_Id", u, "Payments_Received", "1"));
        paid.addAll(find("meters", w("Driver_Id", u, "Payments_Received", "1")));
        for (Obj r : paid) {
            dist += r.d("Distance");
            if (r.s("Paid_Time").startsWith(now().substring(0, 10))) today += r.d("Driver_Earning");
        }
        return ok("Finance", newest(rows("finance", w("User_Id", u), "Finance_Id,Amount_Sign,Amount,Descriptions,Date,Ride_Id,Share_Meter_Id")),
                "Finance_Total", m(total("finance", u, "Amount")), "Total_Amount", m(today), "Total_Distance", m(dist));
    }

    /**
     * Status "1" here means low credit, not success. For example, a balance of 300 with
     * Low_Credit_Limit 500 gives Status "1".
     */
    private Obj checkFinance(String id) {
        Obj u = need("users", id);
        double bal = total("finance", id, "Amount");
        boolean low = bal < settings.d("Low_Credit_Limit");
        return new Obj().with("Status", low ? "1" : "0", "Message", "Balance LKR " + m(bal) + (low ? ": low credit, please add money" : ""),
                "Commission_Block", u.s("Commission_Block"));
    }

    /**
     * A PaymentNo is required and can be recorded only once, so repeating a top-up is refused. fin
     * returns the new ledger row, and the number is stored on it for the duplicate check.
     */
    private Obj addMoney(Obj p) {
        Obj u = need("users", p.s("User_Id"));
        double a = p.d("Amount");
        if (a <= 0) return fail("Invalid amount");
        if (p.s("PaymentNo").isEmpty() || first("finance", w("PaymentNo", p.s("PaymentNo"))) != null) return fail("Payment already recorded");
        fin(u.s("User_Id"), "+", a, "Wallet top-up", "0", "0").put("PaymentNo", p.s("PaymentNo"));
        return ok("Message", "LKR " + m(a) + " added to your wallet");
    }

    /**
     * Finished rides (those with a Stop_Time) and stopped share meters are merged. For a meter,
     * Ride_Id holds the meter id. Times in "yyyy-MM-dd HH:mm:ss" sort correctly as strings, so the
     * list runs newest first.
     */
    private Obj requestList(Obj p) {
        String k = drv(p.s("Category")) ? "Driver_Id" : "Passenger_Id", u = p.s("User_Id"), keys = "Start_Time,Stop_Time,Pick_Address,Drop_Address,Payment_Type";
        List<Obj> l = new ArrayList<>();
        for (Obj r : find("rides", x -> x.is(k, u) && !x.s("Stop_Time").isEmpty()))
            l.add(r.copy(keys).with("Open_Type", "Ride", "Ride_Id", r.s("Ride_Id"), "Ride_Code", r.s("Ride_Code"), "Price", r.s("Grand_Total")));
        for (Obj r : find("meters", w(k, u, "Share_Meter_Status", "2")))
            l.add(r.copy(keys).with("Open_Type", "Share_Meter", "Ride_Id", r.s("Share_Meter_Id"), "Ride_Code", r.s("Passenger_Ride_Code"), "Price", r.s("Grand_Total")));
        l.sort(Comparator.comparing((Obj o) -> o.s("Stop_Time")).reversed());
        return ok("Requests", l);
    }

    /**
     * Trip_Mode "2" marks a share meter and "1" a ride.
     */
    private Obj requestListSingle(Obj p) {
        boolean sm = p.is("Open_Type", "Share_Meter");
        Obj r = need(sm ? "meters" : "rides", p.s("Ride_Id")), o = driverView(user(r.s("Driver_Id")));
        o.putAll(tariffKeys(opt("tariffs", r.s("Tariff_Id"))));
        return ok("Requests", o.with("Trip_Mode", sm ? "2" : "1", "Vehicle_Name", opt("vtypes", r.s("Vehicle_Id")).s("Vehicle_Name"), "Pick_Address", r.s("Pick_Address"),
                "Drop_Address", r.s("Drop_Address")));
    }

    /**
     * A share meter with Ride_Id "0" means the user's newest meter, as passenger or driver. If
     * there is none, last gives "0" and need fails with "No such Share_Meter_Id 0". The receipt is
     * only stored as a row in mails.
     */
    private Obj rideEmail(Obj p) {
        Obj u = need("users", p.s("User_Id"));
        String id = p.s("Ride_Id"), uid = u.s("User_Id");
        boolean sm = p.is("Open_Type", "Share_Meter");
        Obj r = need(sm ? "meters" : "rides", sm && id.equals("0") ? last("meters", x -> x.is("Passenger_Id", uid) || x.is("Driver_Id", uid)) : id);
        String code = r.s(sm ? "Passenger_Ride_Code" : "Ride_Code");
        mail(u.s("Email_Id"), "Receipt " + code, String.format("Trip %s from %s to %s, %s km, LKR %s by %s", code, r.s("Pick_Address"), r.s("Drop_Address"),
                r.s("Distance"), r.s("Grand_Total"), r.s("Payment_Type")));
        return ok("Message", "Receipt sent to " + u.s("Email_Id"));
    }

    /**
     * A driver rates the passenger, and anyone else rates the driver. The rating must be above 0
     * and at most 5. Rated_Id is what rate averages over.
     */
    private Obj addRating(Obj p) {
        double v = p.d("Rating");
        String rated = drv(p.s("Category")) ? p.s("Passenger_Id") : p.s("Driver_Id");
        if (v <= 0 || v > 5) return fail("Please select a rating");
        need("users", rated);
        add("ratings", p.copy("Driver_Id,Passenger_Id,Rating,Comments,Rate_Tag,Category").with("Rated_Id", rated, "Date", now()));
        return ok("Message", "Thank you for your rating");
    }

    /**
     * Confirmed requests are those accepted through completed. Rejected ones are declined or
     * rejected, plus pending requests whose offer window has run out. Rates are whole percentages:
     * 3 of 7 gives 42, and no requests gives 0.
     */
    private Obj driverRating(String id) {
        Obj u = need("users", id);
        List<Object> comments = new ArrayList<>();
        Map<String, Integer> tagCount = new LinkedHashMap<>();
        List<Obj> rs = find("ratings", w("Rated_Id", id)), tl = new ArrayList<>(), reqs = find("requests", w("Driver_Id", id));
        for (Obj r : rs) {
            if (!r.s("Comments").isBlank()) comments.add(r.s("Comments"));
            if (!r.s("Rate_Tag").isBlank()) tagCount.merge(r.s("Rate_Tag"), 1, Integer::sum);
        }
        tagCount.forEach((t, n) -> tl.add(new Obj().with("Tag", t, "Tag_Count", n)));
        long all = reqs.size(), conf = reqs.stream().filter(w("Status", "accepted|arrived|started|completed")).count();
        long rej = reqs.stream().filter(x -> x.is("Status", "declined", "rejected") || x.is("Status", "pending") && !live(x)).count();
        return ok("Rate", rate(id), "Count_Rate", rs.size(), "Confirm_Rides", conf, "Reject_Rides", rej, "All_Rides", all, "Profile_Image", u.s("Profile_Image"),
                "Login_Type", u.s("Login_Type"), "Confirm_Rides_Rate", all == 0 ? 0 : conf * 100 / all, "Reject_Rides_Rate", all == 0 ? 0 : rej * 100 / all,
                "Rate_Comments", comments, "Tags_Array", tl);
    }

    /**
     * Valid_Until is compared as a string with now, so it must use the same "yyyy-MM-dd HH:mm:ss"
     * form. An empty date counts as expired. A code limited to a vehicle type needs that
     * Vehicle_Id, and each passenger may use a code on only one ride.
     */
    private Obj checkPromo(Obj p) {
        String c = p.s("Code").trim();
        Obj d = first("discounts", x -> !c.isEmpty() && x.s("Code").equalsIgnoreCase(c) && x.is("Is_Active", "1"));
        if (d == null || d.s("Valid_Until").compareTo(now()) < 0) return fail("Invalid or expired promo code");
        if (!d.s("Vehicle_Id").isEmpty() && !d.is("Vehicle_Id", p.s("Vehicle_Id"))) return fail("This promo code is not valid for this vehicle");
        if (first("rides", w("Passenger_Id", p.s("User_Id"), "Discount_Id", d.s("Discount_Id"))) != null) return fail("You have already used this promo code");
        return ok("Message", "Promo code applied: LKR " + d.s("Dis_Amount") + " off", "Discount", d.copy("Discount_Id,Code,Dis_Amount,Discount_Description"));
    }

    /**
     * Type "Add" needs a name and both coordinates. Any other type must be "Del" and name a
     * favourite owned by the caller.
     */
    private Obj favorite(Obj p) {
        need("users", p.s("User_Id"));
        if (p.is("Type", "Add")) {
            if (p.s("Favorite_Name").isBlank() || p.s("Favorite_Latitude").isEmpty() || p.s("Favorite_Longitude").isEmpty()) return fail("Name and location are required");
            add("favs", p.copy("User_Id,Favorite_Name,Favorite_Latitude,Favorite_Longitude,Favorite_Gps"));
            return ok("Message", "Favourite added");
        }
        Obj f = get("favs", p.s("Favorite_Id"));
        if (!p.is("Type", "Del") || f == null || !f.is("User_Id", p.s("User_Id"))) return fail("Favourite not found");
        db.get("favs").remove(f.s("Favorite_Id"));
        return ok("Message", "Favourite deleted");
    }

    /** GET outbox: the user's pending pushes, then removed. */
    Obj outbox(String user) {
        List<Obj> l = new ArrayList<>();
        // find returns a separate list, so removing rows from the table inside this loop does not
        // affect the iteration.
        for (Obj o : find("outbox", w("User_Id", user))) l.add(db.get("outbox").remove(o.s("Push_Id")).copy("Type,Id,title,msg"));
        return ok("Push", l);
    }

    private Obj driverView(Obj d) {
        Obj o = d.copy("User_Id,User_Name,Profile_Image,Login_Type,Mobile_No,Latitude,Longitude");
        o.putAll(d.o("Vehicle").copy("Trip_Mode,Car_Image,Vehicle_Reg_Number,Vehicle_Brand,Brand_Model"));
        return o.with("Rate", rate(d.s("User_Id")));
    }

    /**
     * Renames the tariff's columns to the field names used in ride and tariff answers. A missing
     * tariff from opt yields empty fields.
     */
    private static Obj tariffKeys(Obj t) {
        return new Obj().with("Tariff_Id", t.s("Tariff_Id"), "First_Km_Distance_Block", t.s("Min_Km"), "First_Distance_Block_Price", t.s("Min_Fare"),
                "Additional_Distance_Price", t.s("Per_Km"), "Free_Waiting_Min", t.s("Free_Wait_Min"), "Price_Per_Waiting_Min", t.s("Wait_Per_Min"), "Remark", t.s("Remark"));
    }

    /**
     * Min_Fare covers the first Min_Km, and each further km costs Per_Km. For example, 400 + (3.5
     * − 1) × 100 = 650 for 3.5 km.
     */
    private static double distancePrice(Obj t, double km) {
        return t.d("Min_Fare") + Math.max(0, km - t.d("Min_Km")) * t.d("Per_Km");
    }

    /** Fare of a ride or share meter from its tariff, Distance and Wait_Seconds, less the discount, plus the outstanding. */
    private void fare(Obj r) {
        Obj t = opt("tariffs", r.s("Tariff_Id")), dc = get("discounts", r.s("Discount_Id"));
        long ws = (long) r.d("Wait_Seconds");
        // Waiting is charged per minute beyond Free_Wait_Min. For example, 420 s with 5 free
        // minutes at 10 per minute gives 2 × 10 = 20, shown as "07:00".
        double dp = distancePrice(t, r.d("Distance")), wp = Math.max(0, ws / 60.0 - t.d("Free_Wait_Min")) * t.d("Wait_Per_Min");
        // The discount never exceeds the price: Dis_Amount 500 on a price of 300 takes off 300.
        // The outstanding amount is added after the discount.
        double price = dp + wp, dis = dc == null ? 0 : Math.min(price, dc.d("Dis_Amount"));
        r.with("Distance_Price", m(dp), "Waiting_Time", String.format("%02d:%02d", ws / 60, ws % 60), "Waiting_Price", m(wp), "Price", m(price),
                "Discount_Amount_Value", dc == null ? "" : m(dis), "Grand_Total", m(price - dis + r.d("Passenger_Outstanding")));
    }

    private Obj fin(String user, String sign, double amount, String desc, String rideId, String meterId) {
        return add("finance", new Obj().with("User_Id", user, "Amount_Sign", sign, "Amount", m(amount), "Descriptions", desc, "Date", now(), "Ride_Id", rideId,
                "Share_Meter_Id", meterId));
    }

    /**
     * Rows signed "-" count negative. For example, +1000 and -100 give 900.
     */
    private double total(String table, String user, String amountKey) {
        return find(table, w("User_Id", user)).stream().mapToDouble(f -> (f.is("Amount_Sign", "-") ? -1 : 1) * f.d(amountKey)).sum();
    }

    /**
     * Queues the push in the outbox, where outbox hands it to the user's next fetch, and copies
     * INBOX types into msgs. Nothing is delivered from here.
     */
    private String push(String user, String type, String id, String title, String msg) {
        add("outbox", new Obj().with("User_Id", user, "Type", type, "Id", id, "title", title, "msg", msg, "Date", now()));
        if (INBOX.contains(type)) add("msgs", new Obj().with("User_Id", user, "Title", title, "Image", "", "Message", msg, "Date", now()));
        return "Push sent";
    }

    /**
     * Only records the mail as a row in mails.
     */
    private void mail(String to, String subject, String body) {
        add("mails", new Obj().with("To", to, "Subject", subject, "Body", body, "Date", now()));
    }

    /**
     * A driver is busy with an accepted or arrived request or a running ride. A pending request
     * does not count.
     */
    private boolean busy(String driver) {
        return first("requests", w("Driver_Id", driver, "Status", "accepted|arrived")) != null || first("rides", w("Driver_Id", driver, "Status", "running")) != null;
    }

    /** A taxi request is offered to its driver for Alert_Gap_Seconds; share requests wait for an answer. */
    private boolean live(Obj r) {
        double gap = settings.o("app").d("Alert_Gap_Seconds");
        // A row without Created_Ms stays live for as long as it is pending. The window is
        // Alert_Gap_Seconds, or 30 s when that is unset or not positive; for example, 45 allows up
        // to 45000 ms.
        return r.is("Status", "pending") && (r.s("Created_Ms").isEmpty() || System.currentTimeMillis() - (long) r.d("Created_Ms") <= 1000 * (gap > 0 ? gap : 30));
    }

    private Obj vehicle(Obj u) {
        // Gives a driver an empty Vehicle map when none is stored, so callers can write to it. A
        // null or non-driver user throws, and call turns that into a failure.
        if (u == null || !drv(u.s("Category"))) throw new NoSuchElementException("No such driver");
        u.putIfAbsent("Vehicle", new Obj());
        return u.o("Vehicle");
    }

    private String rate(String user) {
        // The average of the ratings received, to one decimal, giving "0.0" when there are none.
        return String.format(Locale.US, "%.1f", find("ratings", w("Rated_Id", user)).stream().mapToDouble(x -> x.d("Rating")).average().orElse(0));
    }

    /**
     * Reverses the list in place, so insertion order becomes newest first.
     */
    private static List<Obj> newest(List<Obj> l) {
        Collections.reverse(l);
        return l;
    }

    /**
     * A four-digit code from 1000 to 9999.
     */
    private String otp() { return "" + (1000 + rnd.nextInt(9000)); }

    private static boolean drv(String c) { return c.equals("Driver") || c.equals("Staff_Driver"); }

    /**
     * An exact category match, or both sides being some kind of driver.
     */
    private static boolean sameCategory(Obj u, String c) { return u.is("Category", c) || drv(c) && drv(u.s("Category")); }

    /** Haversine km between a's and b's "<prefix>Latitude"/"<prefix>Longitude". */
    private static double km(Obj a, String pa, Obj b, String pb) {
        double la1 = Math.toRadians(a.d(pa + "Latitude")), la2 = Math.toRadians(b.d(pb + "Latitude")), dlo = Math.toRadians(b.d(pb + "Longitude") - a.d(pa + "Longitude"));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        // 6371 is the Earth's mean radius in km. One degree of latitude apart gives about 111.19
        // km.
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Locale.US keeps "." as the decimal point, so stored amounts parse back the same way in any
     * default locale.
     */
    private static String m(double v) { return String.format(Locale.US, "%.2f", v); }

    private static String now() { return LocalDateTime.now().format(TIME); }

    /**
     * Status "1" is put first, so a "Status" among the pairs would replace it.
     */
    private static Obj ok(Object... kv) { return new Obj().with("Status", "1").with(kv); }

    private static Obj fail(String msg) { return new Obj().with("Status", "0", "Message", msg); }

    /** Rows whose keys hold the given values; a value may list alternatives as "a|b". */
    private static Predicate<Obj> w(String... kv) {
        return x -> {
            // Values are split on "|" with limit -1, so a trailing empty alternative is kept. For
            // example, "a|" matches "a" or an empty value.
            for (int i = 0; i < kv.length; i += 2) if (!x.is(kv[i], kv[i + 1].split("\\|", -1))) return false;
            return true;
        };
    }

    /**
     * Returns null for an unknown id. Callers that require the user use need instead.
     */
    private Obj user(String id) { return get("users", id); }

    private Obj need(String t, String id) {
        Obj o = get(t, id);
        // The message names the id column, for example "No such User_Id 9". call returns it as the
        // failure message.
        if (o == null) throw new NoSuchElementException("No such " + IDS.get(t) + " " + id);
        return o;
    }

    /**
     * A missing row becomes an empty Obj, so callers can read fields from it without a null check.
     */
    private Obj opt(String t, String id) { return Objects.requireNonNullElseGet(get(t, id), Obj::new); }

    private Obj get(String t, String id) { return db.get(t).get(id); }

    private List<Obj> all(String t) { return new ArrayList<>(db.get(t).values()); }

    /**
     * toList gives an unmodifiable list, so it is wrapped to let callers sort or add to the
     * result.
     */
    private List<Obj> find(String t, Predicate<Obj> f) { return new ArrayList<>(all(t).stream().filter(f).toList()); }

    private Obj first(String t, Predicate<Obj> f) { return all(t).stream().filter(f).findFirst().orElse(null); }

    private String last(String t, Predicate<Obj> f) {
        List<Obj> l = find(t, f);
        // The id of the newest matching row, or "0" when nothing matches.
        return l.isEmpty() ? "0" : l.get(l.size() - 1).s(IDS.get(t));
    }

    private List<Obj> rows(String t, Predicate<Obj> f, String keys) {
        List<Obj> l = find(t, f);
        l.replaceAll(o -> o.copy(keys));
        return l;
    }

    private Obj add(String t, Obj r) {
        String k = IDS.get(t);
        // Only a row without an id gets next. A given id is kept, and next then moves past it. For
        // example, with next at 3, adding id 10 makes next 11.
        if (r.s(k).isEmpty()) r.put(k, "" + next.get(t));
        next.put(t, Math.max(next.get(t), Integer.parseInt(r.s(k)) + 1));
        db.get(t).put(r.s(k), r);
        return r;
    }
}
