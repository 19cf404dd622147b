/*
 * Downloads TV guide data (packets, channels, channel-to-packet links, programs, news and info
 * texts) as JSON over HTTP, keeps it in a private SQLite database and reads it back for the
 * screens. Each database method opens the database by name into the shared static handle, does its
 * work and closes it in a finally block, and the public ones are synchronized on the class so two
 * calls never share that handle at once. updateData first downloads everything through the parse
 * and download helpers, then replaces the tables through the save methods. Channel icons and the
 * background image are cached as files in the app cache directory, and the load methods decode
 * them with a bundled drawable as fallback.
 */
package com.norbelor.intemo.mtis;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;
import com.norbelor.intemo.mtis.model.ChannelsPacketsBinding;
import com.norbelor.intemo.mtis.model.News;
import com.norbelor.intemo.mtis.model.Packet;
import com.norbelor.intemo.mtis.model.Program;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; callers use it without an instance, passing a ContextWrapper (usually
 * an Activity or Service) whenever the database or resources are needed.
 */
public class DatabaseInteractor {
    /**
     * Reassigned by every method that touches the database and closed again before that method
     * returns, so it is only valid inside a single call; the class-level synchronization is what
     * keeps two threads from opening and closing it under each other.
     */
    private static SQLiteDatabase mtisDatabase;

    /**
     * Creates every table this class reads if it does not exist yet; tables that already exist
     * keep their rows, so repeated calls are harmless and no data is migrated.
     */
    public synchronized static void createTablesInDB(ContextWrapper cw) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);

            // One row per program with a reminder; setNotificationForProgram writes only values of
            // zero or more, and deletes the row instead of storing a negative value.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications_table(program_id INT PRIMARY KEY, " +
                    "notification_time INT DEFAULT -1);");

            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS favorites_table(" +
                    "channel_id INT PRIMARY KEY);");

            // item2 and news_text2 hold lower-cased copies of item and news_text, filled by
            // saveNewsToDB, so the LIKE search in getNewsForQuery can match regardless of case.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS news_table(" +
                    "news_id INT PRIMARY KEY," +
                    "item VARCHAR, " +
                    "item2 VARCHAR, " +
                    "date VARCHAR," +
                    "news_text VARCHAR," +
                    "news_text2 VARCHAR);");

            // Ids listed here are excluded by getNotNotifiedNews; news_viewed_table below works
            // the same way for the viewed flag in getNews and getNewsForQuery.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS news_notified_table(" +
                    "news_id INT PRIMARY KEY);");

            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS news_viewed_table(" +
                    "news_id INT PRIMARY KEY);");


            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS packets_table(" +
                    "packet_id INT PRIMARY KEY," +
                    "packet_name VARCHAR);");

            // Names are stored in columns declared INT; SQLite keeps text that does not look like
            // a number as text under INT affinity, so the names come back as strings.
            // channel_name2 is the lower-cased copy searched by getChannelIdsForQuery.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS channels_table(" +
                    "channel_id INT PRIMARY KEY," +
                    "channel_name INT," +
                    "channel_name2 INT, " +
                    "icon VARCHAR, " +
                    "order_id INT);");

            // The composite key lets one channel belong to several packets while storing each
            // channel-packet pair only once.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS channels_packets_table(" +
                    "channel_id INT," +
                    "packet_id INT, " +
                    "PRIMARY KEY (channel_id, packet_id), " +
                    "FOREIGN KEY(channel_id) REFERENCES channels_table(channel_id), " +
                    "FOREIGN KEY(packet_id) REFERENCES packets_table(packet_id));");

            // real_start and real_end are compared as text against formatted current times in
            // getCurrentProgramsList and getProgramsForQuery, so those comparisons order correctly
            // only while the stored values use the same zero-padded year-month-day
            // hour-minute-second layout.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS programs_table(" +
                    "program_id INT PRIMARY KEY, " +
                    "channel_id INT, date VARCHAR, " +
                    "time VARCHAR, " +
                    "name VARCHAR, " +
                    "name2 VARCHAR, " +
                    "previous_program_time VARCHAR, " +
                    "next_program_time VARCHAR, " +
                    "real_start VARCHAR, " +
                    "real_end VARCHAR);");

            // Holds a single row with the about text and the contacts text, replaced as a whole by
            // saveAboutUsAndContacts and read by getInfo.
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS info_table(" +
                    "about VARCHAR," +
                    "contacts VARCHAR);");


            }
        finally {
            mtisDatabase.close();
        }
    }


    /**
     * Expects a top-level JSON array of objects with id, item, date and text_news. A failed
     * download makes getJSONFromURL return an empty string, which the JSONArray constructor
     * rejects, so network errors surface here as InfoDownloadException. An id that is missing or
     * not numeric makes Integer.parseInt throw NumberFormatException, which is not caught here and
     * reaches the caller.
     */
    public static ArrayList<News> parseToNewsList(String urlString) throws InfoDownloadException {
        ArrayList<News> returnList = new ArrayList<>(500);
        JSONObject jsonObject;
        int newsId;
        String item, newsText, date;
        try {
            JSONArray jsonArray = new JSONArray(getJSONFromURL(urlString));
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                newsId = Integer.parseInt(jsonObject.optString("id"));
                item = jsonObject.optString("item");
                date = jsonObject.optString("date");
                newsText = jsonObject.optString("text_news");

                // The last two constructor arguments are passed as 0 here; getNews and
                // getNewsForQuery later set the viewed flag from the database.
                returnList.add(new News(newsId, item, date, newsText, 0, 0));
            }
        }
        catch (JSONException e) {
            returnList.clear();
            e.printStackTrace();
            throw new InfoDownloadException();
        }
        return returnList;
    }

    /**
     * Runs as a single transaction: news is inserted with INSERT OR IGNORE, so an id already
     * stored keeps its old row and only new ids are added. The news tables are created here as
     * well, so this works even before createTablesInDB has run.
     */
    public synchronized static void saveNewsToDB(ContextWrapper cw, ArrayList<News> newsList) throws InfoDownloadException {
        String item, newsText;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();

            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS news_notified_table(" +
                    "news_id INT PRIMARY KEY);");

            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS news_viewed_table(" +
                    "news_id INT PRIMARY KEY);");

            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS news_table(" +
                    "news_id INT PRIMARY KEY," +
                    "item VARCHAR," +
                    "item2 VARCHAR," +
                    "date VARCHAR," +
                    "news_text VARCHAR," +
                    "news_text2 VARCHAR);");


            // An empty news_table marks the first run; on later runs the count is above zero and
            // the extra import below is skipped.
            Cursor rs = mtisDatabase.rawQuery("SELECT COUNT(*) FROM news_table", null);
            rs.moveToFirst();
            boolean firstTime = (rs.getInt(0) == 0);
            rs.close();


            for (News n : newsList) {
                // The lower-cased copies written to item2 and news_text2 are what getNewsForQuery
                // searches.
                mtisDatabase.execSQL("INSERT OR IGNORE INTO news_table (news_id, item,item2, date, news_text,news_text2)" +
                                " VALUES (?, ?, ?, ?, ?, ?);",
                        new Object[]{n.getNewsId(), n.getItem(), n.getItem().toLowerCase(), n.getDate(),
                                n.getNewsText(), n.getNewsText().toLowerCase()});
            }

            // On the first run all existing news are marked as already notified
            if (firstTime) {
                // Marking every incoming id as notified keeps getNotNotifiedNews from reporting
                // the whole backlog at once on a fresh install.
                for (News n : newsList) {
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO news_notified_table (news_id)" +
                            " VALUES ('" + n.getNewsId() + "');");
                }

                // A second download fetches the complete news list; each entry is stored and
                // marked as notified at once. A failure here throws InfoDownloadException before
                // setTransactionSuccessful, so the first-run inserts above are discarded too.
                newsList = parseToNewsList("http://www.tvprovider.example/api/news/getall");
                for (News n : newsList) {
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO news_table (news_id, item, item2, date, news_text, news_text2) VALUES " +
                            "(?, ?, ?, ?, ?, ?);", new Object[]{n.getNewsId(), n.getItem(), n.getItem().toLowerCase(), n.getDate(),
                                    n.getNewsText(), n.getNewsText().toLowerCase()});
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO news_notified_table (news_id) VALUES " +
                            "('" + n.getNewsId() + "');");
                }

            }
            // Reached only when no exception was thrown; endTransaction in the finally block then
            // commits rather than rolls back.
            mtisDatabase.setTransactionSuccessful();
        }
        finally {
            // Also after a failed download, so nothing of this pass is kept.
            mtisDatabase.endTransaction();
            mtisDatabase.close();
        }

    }

    /**
     * type 1 returns all stored news and type 0 only recent news, both newest id first; type must
     * be 0 or 1, because no other value selects a query. Viewed ids are read in a second query and
     * matched in memory after the database is closed.
     */
    public synchronized static ArrayList<News> getNews(ContextWrapper cw, int type) {
        ArrayList<News> retList = new ArrayList<>();
        ArrayList<Integer> viewedIds;

        int newsId;
        String item, newsText, date;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = null;
            if (type == 1) {
                resultSet = mtisDatabase.rawQuery("SELECT news_id, item, date, news_text FROM " +
                        "news_table ORDER BY news_id DESC;", null);
            } else {
                if (type == 0) {
                    // Only news dated within the last 366 hours
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.HOUR, -366);
                    // The cutoff keeps only the day part, so every item dated on the cutoff day
                    // counts. Example: at 05:00, going back 366 hours (15 days and 6 hours) lands
                    // at 23:00 sixteen days earlier, and the whole of that day is included. The
                    // text comparison assumes dates are stored with a year-month-day prefix.
                    String fromDate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
                    resultSet = mtisDatabase.rawQuery("SELECT news_id, item, date, news_text FROM news_table WHERE date>='"
                            + fromDate + "' ORDER BY news_id DESC;", null);
                }
            }
            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                newsId = resultSet.getInt(0);
                item = resultSet.getString(1);
                date = resultSet.getString(2);
                newsText = resultSet.getString(3);

                retList.add(new News(newsId, item, date, newsText, 0, 0));
                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();

            // Loaded as a list and scanned with contains for each news item, which costs one
            // linear pass per item.
            viewedIds = new ArrayList<>();
            Cursor rs = mtisDatabase.rawQuery("SELECT news_id FROM news_viewed_table;", null);
            rs.moveToFirst();
            for (int i = 0; i < rs.getCount(); i++) {
                newsId = rs.getInt(0);
                viewedIds.add(newsId);
                rs.moveToNext();
            }
            if (rs != null)
                rs.close();

        }
        finally {
            mtisDatabase.close();
        }
        // The viewed flag is applied after the database is closed, so it exists only on the
        // returned objects and is not written back.
        for (News n : retList) {
            if (viewedIds.contains(n.getNewsId()))
                n.setViewed(1);
        }
        return retList;
    }

    /**
     * INSERT OR IGNORE makes a repeated call for the same news id a no-op; once stored, the id
     * drops out of getNotNotifiedNews.
     */
    public synchronized static void setNewToDBAsNotified(ContextWrapper cw, News n) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("INSERT OR IGNORE INTO news_notified_table (news_id) " +
                    "VALUES ('" + n.getNewsId() + "');");
            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }
    }

    /**
     * Records the id in news_viewed_table; repeated calls are ignored, and getNews and
     * getNewsForQuery then set the viewed flag on that item.
     */
    public synchronized static void setNewToDBAsViewed(ContextWrapper cw, News n) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("INSERT OR IGNORE INTO news_viewed_table (news_id) " +
                    "VALUES ('" + n.getNewsId() + "');");
            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }
    }

    /**
     * Expects an array of objects with id and name. As in the other parsers, an empty or malformed
     * download becomes InfoDownloadException, while a missing or non-numeric id raises
     * NumberFormatException.
     */
    public static ArrayList<Packet> parseToPacketsList(String urlString) throws InfoDownloadException {
        ArrayList<Packet> returnList = new ArrayList<>(5);
        JSONObject jsonObject;
        int id;
        String name;
        try {
            JSONArray jsonArray = new JSONArray(getJSONFromURL(urlString));
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                id = Integer.parseInt(jsonObject.optString("id"));
                name = jsonObject.optString("name");

                returnList.add(new Packet(id, name));
            }
        }
        catch (JSONException e) {
            returnList.clear();
            e.printStackTrace();
            throw new InfoDownloadException();
        }
        return returnList;
    }



    /**
     * Performs a plain GET and reads the body as UTF-8, joining lines without separators, which
     * leaves JSON content intact. Any exception, including the IOException getInputStream throws
     * for an HTTP error status, is printed and an empty string is returned, which the callers'
     * JSONArray parsing then turns into InfoDownloadException.
     */
    private static String getJSONFromURL(String urlString) {
        String s = "";
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream is = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            s = sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Drops and recreates packets_table inside one transaction so the stored packets exactly
     * mirror packetsList; with duplicate ids INSERT OR IGNORE keeps the first one.
     */
    public synchronized static void savePacketsToDB(ContextWrapper cw, ArrayList<Packet> packetsList) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("DROP TABLE IF EXISTS packets_table");
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS packets_table(" +
                    "packet_id INT PRIMARY KEY," +
                    "packet_name VARCHAR);");

            for (Packet p : packetsList) {
                try {
                    // A failure on one row is printed and skipped, so the remaining packets are
                    // still stored and the transaction still commits.
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO packets_table (packet_id, packet_name) " +
                            "VALUES (?, ?);", new Object[]{p.getPacketId(), p.getPacketName()});
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }

    }

    /**
     * Expects objects with id, name, icon and order; both id and order go through
     * Integer.parseInt, so either one missing or non-numeric raises NumberFormatException.
     */
    public static ArrayList<Channel> parseToChannelsList(String urlString) throws InfoDownloadException {
        ArrayList<Channel> returnList = new ArrayList<>(100);
        JSONObject jsonObject;
        int id, order;
        String name, icon;
        try {
            JSONArray jsonArray = new JSONArray(getJSONFromURL(urlString));
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                id = Integer.parseInt(jsonObject.optString("id"));
                name = jsonObject.optString("name");
                icon = jsonObject.optString("icon");
                order = Integer.parseInt(jsonObject.optString("order"));

                returnList.add(new Channel(id, name, icon, order));
            }
        }
        catch (JSONException e) {
            returnList.clear();
            e.printStackTrace();
            throw new InfoDownloadException();
        }
        return returnList;
    }

    /**
     * Replaces channels_table with channelsList in one transaction, storing a lower-cased name
     * copy for searches. The icon column holds the image name, which is also the file name used in
     * the cache directory by the load methods.
     */
    public synchronized static void saveChannelsToDB(ContextWrapper cw, ArrayList<Channel> channelsList) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("DROP TABLE IF EXISTS channels_table");
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS channels_table(" +
                    "channel_id INT PRIMARY KEY," +
                    "channel_name INT," +
                    "channel_name2 INT, " +
                    "icon VARCHAR, " +
                    "order_id INT);");

            for (Channel ch : channelsList) {
                try {
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO channels_table (channel_id, channel_name,channel_name2, icon, order_id) VALUES " +
                            "(?, ?, ?, ?, ?);",
                            new Object[]{ch.getChannelId(), ch.getChannelName(), ch.getChannelName().toLowerCase(),
                                    ch.getImageName(), ch.getOrder()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }

    }

    /**
     * Re-downloads a channel icon when no cached file decodes or when its decoded size differs
     * from the size the server reports. The sizes list is matched to channelsList by position, so
     * it must come in the same order and have at least as many entries; a shorter list throws
     * IndexOutOfBoundsException, which the IOException handler does not catch.
     */
    public static void downloadImages(Context context, ArrayList<Channel> channelsList) throws InfoDownloadException {
        ArrayList<Bitmap> bitmapsList = new ArrayList<>(channelsList.size());

        ArrayList<Integer> newSizes = parseToSizesList("http://www.tvprovider.example/api/tv/pict");

        File cacheDir, cacheFile;
        Bitmap imageBitmap;
        URL imageURL;
        InputStream inputStream;
        int dataSize;
        for (int i = 0; i < channelsList.size(); i++) {
            try {
                cacheDir = getCacheFolder(context);
                cacheFile = new File(cacheDir, channelsList.get(i).getImageName());
                InputStream fileInputStream;
                BitmapFactory.Options bitmapOptions;
                try {
                    fileInputStream = new FileInputStream(cacheFile);
                    bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inSampleSize = 1;
                    bitmapOptions.inJustDecodeBounds = false;
                    imageBitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
                    fileInputStream.close();
                }
                catch (FileNotFoundException e) {
                    // With no cached file the bundled placeholder is decoded instead and goes
                    // through the same size comparison below.
                    imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tv_black_48dp);
                    e.printStackTrace();
                }
                // Download the icon again only if the cached one differs in size from the server's
                if (imageBitmap == null ||
                        imageBitmap.getRowBytes()*imageBitmap.getHeight() != newSizes.get(i)) {
                    imageURL = new URL("http://www.tvprovider.example/i/tv_p/" + channelsList.get(i).getImageName());

                    imageURL.openConnection();
                    inputStream = new BufferedInputStream(imageURL.openStream(), 10 * 1024);

                    cacheDir = getCacheFolder(context);
                    cacheFile = new File(cacheDir, channelsList.get(i).getImageName());
                    // Overwrites any existing cache file under the same image name, so the next
                    // load methods pick up the new icon.
                    FileOutputStream outputStream = new FileOutputStream(cacheFile);
                    byte data[] = new byte[1024];

                    while ((dataSize = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, dataSize);
                    }
                    inputStream.close();
                    outputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects one object with icon_size per channel, in the same order as the channel list that
     * downloadImages pairs it with.
     */
    private static ArrayList<Integer> parseToSizesList(String urlString) throws InfoDownloadException {
        ArrayList<Integer> returnList = new ArrayList<>(100);
        JSONObject jsonObject;
        int size;
        try {
            JSONArray jsonArray = new JSONArray(getJSONFromURL(urlString));
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                size = Integer.parseInt(jsonObject.optString("icon_size"));
                returnList.add(size);
            }
        }
        catch (JSONException e) {
            returnList.clear();
            e.printStackTrace();
            throw new InfoDownloadException();
        }
        return returnList;
    }

    /**
     * Files here live in the app-private cache directory, which Android may clear; every loader in
     * this class then falls back to a bundled drawable.
     */
    public static File getCacheFolder(Context context) {
        return context.getCacheDir();
    }



    /**
     * Expects objects with channel_id and package_id; both must be numeric or
     * NumberFormatException is thrown.
     */
    public static ArrayList<ChannelsPacketsBinding> parseToChannelsPacketsList(String urlString) throws InfoDownloadException {
        ArrayList<ChannelsPacketsBinding> returnList = new ArrayList<>(200);
        JSONObject jsonObject;
        int ch_id, pack_id;
        try {
            JSONArray jsonArray = new JSONArray(getJSONFromURL(urlString));
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                ch_id = Integer.parseInt(jsonObject.optString("channel_id"));
                pack_id = Integer.parseInt(jsonObject.optString("package_id"));

                returnList.add(new ChannelsPacketsBinding(ch_id, pack_id));
            }
        }
        catch (JSONException e) {
            returnList.clear();
            e.printStackTrace();
            throw new InfoDownloadException();
        }
        return returnList;
    }

    /**
     * Replaces channels_packets_table in one transaction. Ids are written as quoted strings, and
     * the INT affinity of the columns stores them as integers, so the joins with packets_table and
     * channels_table match.
     */
    public static synchronized void saveChannelsPacketsToDB(ContextWrapper cw, ArrayList<ChannelsPacketsBinding> channelsPacketsBindingsList) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("DROP TABLE IF EXISTS channels_packets_table");
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS channels_packets_table(" +
                    "channel_id INT," +
                    "packet_id INT, " +
                    "PRIMARY KEY (channel_id, packet_id), " +
                    "FOREIGN KEY(channel_id) REFERENCES channels_table(channel_id), " +
                    "FOREIGN KEY(packet_id) REFERENCES packets_table(packet_id));");


            for (ChannelsPacketsBinding cpb : channelsPacketsBindingsList) {
                try {
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO channels_packets_table (channel_id, packet_id) " +
                            "VALUES ('" + cpb.getChannelId() + "', '" + cpb.getPacketId() + "'); ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }

    }

    /**
     * Expects program objects with id, channel_id, date, time, name, the previous and next times
     * and the real start and end timestamps. The final -1 fills the slot that
     * getProgramsWithNotifications uses for the stored reminder time.
     */
    public static ArrayList<Program> parseToProgramsList(String urlString) throws InfoDownloadException {
        ArrayList<Program> returnList = new ArrayList<>(20000);
        JSONObject jsonObject;
        int id, channelId;
        String date, time, name, time_prev, time_next, real_start, real_end;
        try {
            JSONArray jsonArray = new JSONArray(getJSONFromURL(urlString));
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                id = Integer.parseInt(jsonObject.optString("id"));
                channelId = Integer.parseInt(jsonObject.optString("channel_id"));
                date = jsonObject.optString("date");
                time = jsonObject.optString("time");
                name = jsonObject.optString("name");
                time_prev = jsonObject.optString("time_prev");
                time_next = jsonObject.optString("time_next");
                real_start = jsonObject.optString("date_time_start");
                real_end = jsonObject.optString("date_time_end");

                returnList.add(new Program(id, channelId, date, time, name, time_prev, time_next, real_start, real_end, -1));
            }
        }
        catch (JSONException e) {
            returnList.clear();
            e.printStackTrace();
            throw new InfoDownloadException();
        }
        return returnList;
    }

    /**
     * Replaces programs_table in one transaction with a lower-cased name copy for
     * getProgramsForQuery. notifications_table is not touched, so reminders for program ids
     * missing from the new list just stop appearing in the join of getProgramsWithNotifications.
     */
    public synchronized static void saveProgramsToDB(ContextWrapper cw, ArrayList<Program> programsList) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("DROP TABLE IF EXISTS programs_table");
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS programs_table(" +
                    "program_id INT PRIMARY KEY, " +
                    "channel_id INT, date VARCHAR, " +
                    "time VARCHAR, " +
                    "name VARCHAR," +
                    "name2 VARCHAR, " +
                    "previous_program_time VARCHAR, " +
                    "next_program_time VARCHAR, " +
                    "real_start VARCHAR, " +
                    "real_end VARCHAR);");

            for (Program p : programsList) {
                try {
                    mtisDatabase.execSQL("INSERT OR IGNORE INTO programs_table (program_id, channel_id, date, time, name,name2, previous_program_time, " +
                            "next_program_time, real_start, real_end) VALUES " +
                            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ",
                            new Object[]{p.getId(), p.getChannelId(), p.getDate(), p.getTime(), p.getName(), p.getName().toLowerCase(),
                                    p.getPreviousProgramTime(), p.getNextProgramTime(), p.getRealDateTimeStart(), p.getRealDateTimeEnd()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }

    }

    // Doubles apostrophes so the text can be put into an SQL string literal
    private static String escapeApostrophes(String s) {
        StringBuilder res = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\'')
                res.append("''");
            else res.append(s.charAt(i));
        }
        return res.toString();
    }

    /**
     * Decodes the cached icon at full size and attaches it to the channel; a missing file falls
     * back to the bundled placeholder, while a file that does not decode gives null, which is
     * attached as is.
     */
    public static void loadImage(Context context, Channel ch) {
        File cacheDir, cacheFile;
        cacheDir = getCacheFolder(context);
        cacheFile = new File(cacheDir, ch.getImageName());

        Bitmap imageBitmap;
        InputStream fileInputStream;
        BitmapFactory.Options bitmapOptions;
        try {
            fileInputStream = new FileInputStream(cacheFile);
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 1;
            bitmapOptions.inJustDecodeBounds = false;
            imageBitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
            fileInputStream.close();
        }
        catch (IOException e) {
            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tv_black_48dp);
            e.printStackTrace();
        }
        ch.setImage(imageBitmap);
    }

    /**
     * Same lookup as the Channel overload, but returns the bitmap and does not print the stack
     * trace on a missing file.
     */
    public static Bitmap loadImage(Context context, String imageName) {
        File cacheDir, cacheFile;
        cacheDir = getCacheFolder(context);
        cacheFile = new File(cacheDir, imageName);

        Bitmap imageBitmap;
        InputStream fileInputStream;
        BitmapFactory.Options bitmapOptions;
        try {
            fileInputStream = new FileInputStream(cacheFile);
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 1;
            bitmapOptions.inJustDecodeBounds = false;
            imageBitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
            fileInputStream.close();
        }
        catch (IOException e) {
            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tv_black_48dp);
        }
        return imageBitmap;
    }

    /**
     * The placeholder is decoded once before the loop, so every channel without a cached icon
     * shares that one Bitmap instance.
     */
    public static void loadImages(Context context, ArrayList<Channel> channelsList) {
        File cacheDir, cacheFile;
        Bitmap imageBitmap;
        InputStream fileInputStream;
        BitmapFactory.Options bitmapOptions;
        Bitmap noImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tv_black_48dp);
        for (Channel ch : channelsList) {
            cacheDir = getCacheFolder(context);
            cacheFile = new File(cacheDir, ch.getImageName());
            try {
                fileInputStream = new FileInputStream(cacheFile);
                bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inSampleSize = 1;
                bitmapOptions.inJustDecodeBounds = false;
                imageBitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
                fileInputStream.close();
            }
            catch (IOException e) {
                imageBitmap = noImage;
            }
            ch.setImage(imageBitmap);
        }
    }


    /**
     * Pairs each channel with the program running now, in channel order_id order. The LEFT JOIN
     * keeps channels with nothing running, and GROUP BY reduces each channel to one row; if
     * several programs overlap the current time, SQLite returns the values of just one of them.
     */
    public synchronized static ArrayList<ChannelAndCurrentProgramCombiner> getCurrentProgramsList(ContextWrapper cw) {
        ArrayList<ChannelAndCurrentProgramCombiner> retList = new ArrayList<>(100);
        String dateTimeNow;
        try {
            // The current time is formatted like the stored real_start and real_end so the text
            // comparisons work. Example: a program stored from 12:00:00 to 13:00:00 on today's
            // date matches at 12:30:00 but not at 13:00:00, because the end bound is exclusive.
            dateTimeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);

            ArrayList<Channel> channelsList = new ArrayList<>(100);
            Cursor rs = mtisDatabase.rawQuery("SELECT c.channel_id, c.channel_name, c.icon, " +
                    "p1.program_id, p1.date, p1.time, p1.name, p1.previous_program_time, p1.next_program_time, p1.real_start, p1.real_end " +
                    "FROM channels_table AS c LEFT JOIN programs_table AS p1 ON c.channel_id = p1.channel_id AND p1.real_start<='" + dateTimeNow +
                    "' AND p1.real_end>'" + dateTimeNow +
                    "' GROUP BY c.channel_id ORDER BY order_id;", null);

            int channelId, programId;
            ChannelAndCurrentProgramCombiner c;
            rs.moveToFirst();
            for (int i = 0; i < rs.getCount(); i++) {
                Channel channel;
                Program currentProgram = null;
                channelId = rs.getInt(0);
                String channelName = rs.getString(1);
                String icon = rs.getString(2);

                channel = new Channel(channelId, channelName, icon);
                // Each channel icon is decoded from the cache while the cursor is still open.
                loadImage(cw, channel);
                channelsList.add(channel);


                programId = rs.getInt(3);
                String date = rs.getString(4);
                String time = rs.getString(5);
                String name = rs.getString(6);
                String prev = rs.getString(7);
                String next = rs.getString(8);
                String realStart = rs.getString(9);
                String realEnd = rs.getString(10);
                // A channel without a program running now has no joined row
                if (name != null)
                    currentProgram = new Program(programId, channel.getChannelId(), date, time,
                            name, prev, next, realStart, realEnd, -1);


                c = new ChannelAndCurrentProgramCombiner(channel, currentProgram);
                retList.add(c);
                rs.moveToNext();
            }
            if (rs != null)
                rs.close();
        }
        finally {
            mtisDatabase.close();
        }

        return retList;
    }

    /**
     * Returns every stored channel in SQLite's row order, since no ORDER BY is given; icons are
     * decoded after the database is closed.
     */
    public synchronized static ArrayList<Channel> getChannelsFromDB(ContextWrapper cw) {
        ArrayList<Channel> retList = new ArrayList<>();
        int channelId;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT channel_id, channel_name, icon FROM channels_table;", null);
            String channelName, icon;
            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                channelId = resultSet.getInt(0);
                channelName = resultSet.getString(1);
                icon = resultSet.getString(2);

                retList.add(new Channel(channelId, channelName, icon));
                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        loadImages(cw, retList);
        return retList;
    }

    /**
     * Calendar rolls over months and years, so adding 1 to the last day of a month gives the first
     * day of the next, and a negative count moves backwards.
     */
    public static Date addDays(Date date, int daysNumber) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, daysNumber);
        return cal.getTime();
    }

    /**
     * Returns the ids of channels in the named packet, or the favorite channels when the name
     * equals the favorites tab title, ignoring case. The favorites query joins channels_table, so
     * a favorite whose channel is no longer stored is left out. A real packet with the same name
     * as that title is never reached.
     */
    public synchronized static ArrayList<Integer> getChannelIdsByPacketName(ContextWrapper cw, String packetName) {
        ArrayList<Integer> retList = new ArrayList<>(5);
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = null;
            int channelId;
            // The favorites tab is not a real packet
            if (packetName.equalsIgnoreCase(cw.getString(R.string.tab_title_selected))) {
                resultSet = mtisDatabase.rawQuery("SELECT channels_table.channel_id " +
                        "FROM favorites_table JOIN channels_table ON channels_table.channel_id=favorites_table.channel_id;", null);
            } else
                resultSet = mtisDatabase.rawQuery("SELECT channel_id " +
                        "FROM channels_packets_table JOIN packets_table ON channels_packets_table.packet_id=packets_table.packet_id " +
                        "WHERE packets_table.packet_name=?;", new String[]{packetName});
            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                channelId = resultSet.getInt(0);

                retList.add(channelId);
                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        return retList;
    }


    /**
     * Matches date as exact text, so it must use the same format as the stored date column. Rows
     * come in ascending program_id order, and the previous-time slot of each Program is left
     * empty.
     */
    public synchronized static ArrayList<Program> getProgramsForChannelAndDate(ContextWrapper cw, int channelId, String date) {
        ArrayList<Program> retList = new ArrayList<>(100);
        int id;
        String time, name, timeNext, real_start, real_end;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT program_id, time, name, next_program_time, real_start, real_end FROM programs_table " +
                    "WHERE channel_id=? AND date=? ORDER BY program_id ASC;",
                    new String[]{String.valueOf(channelId), date});

            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                id = resultSet.getInt(0);
                time = resultSet.getString(1);
                name = resultSet.getString(2);
                timeNext = resultSet.getString(3);

                real_start = resultSet.getString(4);
                real_end = resultSet.getString(5);

                retList.add(new Program(id, channelId, date, time, name, "", timeNext, real_start, real_end, -1));

                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        return retList;
    }



    /**
     * Returns programs that have a reminder, with the reminder time in the last slot. The inner
     * joins drop reminders whose program or channel is no longer stored. Here the previous-time
     * and next-time slots of Program carry the channel name and icon instead of times, and
     * real_end is empty.
     */
    public synchronized static ArrayList<Program> getProgramsWithNotifications(ContextWrapper cw) {
        ArrayList<Program> retList = new ArrayList<>(10);
        int id, channelId, notificationInterval;
        String date, time, name, channelName, channelIcon, real_start;

        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT programs_table.program_id, channels_table.channel_id, channel_name, " +
                    "icon, programs_table.date, programs_table.time, name, real_start, notification_time" +
                    " FROM programs_table JOIN notifications_table" +
                    " ON programs_table.program_id=notifications_table.program_id" +
                    " JOIN channels_table ON programs_table.channel_id=channels_table.channel_id" +
                    " ORDER BY programs_table.program_id;", null);

            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                id = resultSet.getInt(0);
                channelId = resultSet.getInt(1);
                channelName = resultSet.getString(2);
                channelIcon = resultSet.getString(3);
                date = resultSet.getString(4);
                time = resultSet.getString(5);
                name = resultSet.getString(6);
                real_start = resultSet.getString(7);
                notificationInterval = resultSet.getInt(8);

                retList.add(new Program(id, channelId, date, time, name, channelName, channelIcon, real_start, "", notificationInterval));

                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }

        return retList;
    }

    /**
     * A non-negative interval stores or replaces the single row for the program; a negative one
     * deletes it. Example: choice 2 maps to 15 through getNotificationIntervalByChoice and stores
     * 15, while choice 0 maps to -1 and removes the reminder.
     */
    public synchronized static void setNotificationForProgram(ContextWrapper cw, int programId, int interval) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            if (interval >= 0)
                mtisDatabase.execSQL("INSERT OR REPLACE INTO notifications_table (program_id, notification_time)" +
                        " VALUES ('" + programId + "','" + interval + "');");
            else
                mtisDatabase.execSQL("DELETE FROM notifications_table WHERE program_id='" + programId + "';");
        }
        finally {
            mtisDatabase.close();
        }

    }

    /**
     * Maps the dialog choices 1 to 5 to 5, 15, 30, 45 and 60 minutes; every other choice,
     * including 0, returns -1, which setNotificationForProgram treats as removal. The positions
     * match the items array in getResourceStringByNumber.
     */
    public static int getNotificationIntervalByChoice(int choice) {
        if (choice == 1)
            return 5;
        else {
            if (choice == 2)
                return 15;
            else {
                if (choice == 3)
                    return 30;
                else {
                    if (choice == 4)
                        return 45;
                    else {
                        if (choice == 5)
                            return 60;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reverse of getNotificationIntervalByChoice for stored minute values; any value not in that
     * set returns the literal "NO" instead of a resource string.
     */
    public static String getResourceStringByNumberInDB(ContextWrapper cw, int number) {
        if (number == 60)
            return cw.getString(R.string.notify_dialog_1hour);
        else {
            if (number == 45)
                return cw.getString(R.string.notify_dialog_45min);
            else {
                if (number == 30)
                    return cw.getString(R.string.notify_dialog_30min);
                else {
                    if (number == 15)
                        return cw.getString(R.string.notify_dialog_15min);
                    else {
                        if (number == 5)
                            return cw.getString(R.string.notify_dialog_5min);
                    }
                }
            }
        }
        return "NO";
    }

    /**
     * number is an index into the dialog labels, 0 for no reminder and 1 to 5 for the intervals; a
     * value outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static String getResourceStringByNumber(ContextWrapper cw, int number) {
        CharSequence items[] = new CharSequence[]{cw.getString(R.string.notify_dialog_no),
                cw.getString(R.string.notify_dialog_5min), cw.getString(R.string.notify_dialog_15min),
                cw.getString(R.string.notify_dialog_30min), cw.getString(R.string.notify_dialog_45min),
                cw.getString(R.string.notify_dialog_1hour)};
        return String.valueOf(items[number]);
    }


    /**
     * Returns 1 if the channel is a favorite and 0 otherwise. channel_id is the primary key, so
     * the count can only be 0 or 1; the quoted id is converted by INT affinity before the
     * comparison.
     */
    public synchronized static int getFavoriteState(ContextWrapper cw, int channelId) {
        int favorite;

        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT count(channel_id) FROM favorites_table WHERE channel_id='" + channelId + "';", null);


            resultSet.moveToFirst();
            favorite = resultSet.getInt(0);
            if (favorite == 0) {
                if (resultSet != null)
                    resultSet.close();
                return 0;
            } else {
                if (resultSet != null)
                    resultSet.close();
                return 1;
            }
        }
        finally {
            mtisDatabase.close();
        }
    }

    /**
     * favoriteState is the current state as returned by getFavoriteState, so the call toggles it:
     * 1 removes the channel, any other value adds it, and adding an existing favorite is ignored.
     */
    public synchronized static void changeFavoriteState(ContextWrapper cw, Channel channel, int favoriteState) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            if (favoriteState == 1) {
                mtisDatabase.execSQL("DELETE FROM favorites_table WHERE channel_id='" + channel.getChannelId() + "';");
            } else {
                mtisDatabase.execSQL("INSERT OR IGNORE INTO favorites_table (channel_id) VALUES ('" + channel.getChannelId() + "'); ");
            }
        }
        finally {
            mtisDatabase.close();
        }
    }

    /**
     * Reads column 1 of SELECT *, which is packet_name given the column order of packets_table;
     * names come in SQLite's row order because no ORDER BY is given.
     */
    public synchronized static LinkedList<String> getPacketsNames(ContextWrapper cw) {
        LinkedList<String> retList = new LinkedList<>();
        String packetName;

        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("Select * from packets_table;", null);
            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                packetName = resultSet.getString(1);
                retList.add(packetName);
                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        return retList;
    }

    /**
     * The LEFT JOIN with the IS NULL test returns only news whose id has no row in
     * news_notified_table. Because saveNewsToDB marks everything on the first run, this yields
     * only news added by later updates that setNewToDBAsNotified has not recorded yet.
     */
    public synchronized static ArrayList<News> getNotNotifiedNews(ContextWrapper cw) {
        ArrayList<News> retList = new ArrayList<>(7);
        int id;
        String date, item, newsText;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT news_table.news_id,news_table.item,news_table.date," +
                            "news_table.news_text FROM news_table LEFT JOIN news_notified_table " +
                            "ON news_table.news_id=news_notified_table.news_id WHERE news_notified_table.news_id IS NULL;",
                    null);

            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                id = resultSet.getInt(0);
                item = resultSet.getString(1);
                date = resultSet.getString(2);
                newsText = resultSet.getString(3);
                retList.add(new News(id, item, date, newsText, 0, 0));

                resultSet.moveToNext();
            }

            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }

        return retList;
    }

    /**
     * Lower-cases the query to match the lower-cased channel_name2 copy. The query sits inside
     * LIKE wildcards, so an empty query matches every channel, and any percent or underscore the
     * user types also acts as a wildcard.
     */
    public synchronized static ArrayList<Integer> getChannelIdsForQuery(ContextWrapper cw, String query) {
        query = query.toLowerCase();
        ArrayList<Integer> retList = new ArrayList<>();
        int channelId;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT channel_id FROM channels_table WHERE channel_name2 LIKE ?;",
                    new String[]{"%" + query + "%"});
            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                channelId = resultSet.getInt(0);

                retList.add(channelId);
                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        return retList;
    }

    public synchronized static ArrayList<Program> getProgramsForQuery(ContextWrapper cw, String query) {
        query = query.toLowerCase();
        // Minutes-only format compared with stored times that include seconds: a program stored as
        // starting at 12:30:00 still matches at 12:30, because the shorter string sorts first when
        // the prefixes are equal, while programs that began earlier are excluded.
        String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

        ArrayList<Program> retList = new ArrayList<>(100);
        int id, channelId;
        String date, time, name, timeNext, real_start, real_end;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            // Only upcoming programs whose lower-cased name contains the query, earliest start
            // first; real_end is not selected and is set to an empty string on each result.
            Cursor resultSet = mtisDatabase.rawQuery("SELECT program_id, channel_id, date, time, name, next_program_time, real_start FROM programs_table " +
                    "WHERE name2 LIKE ?" + " AND real_start>='" + currentDateTime + "'" + " ORDER BY real_start ASC;",
                    new String[]{"%" + query + "%"});

            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                id = resultSet.getInt(0);
                channelId = resultSet.getInt(1);
                date = resultSet.getString(2);
                time = resultSet.getString(3);
                name = resultSet.getString(4);
                timeNext = resultSet.getString(5);

                real_start = resultSet.getString(6);
                real_end = "";

                retList.add(new Program(id, channelId, date, time, name, "", timeNext, real_start, real_end, -1));

                resultSet.moveToNext();
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        return retList;
    }

    /**
     * Searches both the lower-cased title and the lower-cased text, binding the same pattern
     * twice, newest id first; the viewed flag is then applied in memory as in getNews.
     */
    public synchronized static ArrayList<News> getNewsForQuery(ContextWrapper cw, String query) {
        query = query.toLowerCase();
        ArrayList<News> retList = new ArrayList<>(7);
        ArrayList<Integer> viewedIds;
        int id;
        String date, item, newsText;
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("SELECT news_id,item,date," +
                            "news_text FROM news_table WHERE item2" +
                            " LIKE ? OR news_text2 LIKE ? ORDER BY news_id DESC;",
                    new String[]{"%" + query + "%", "%" + query + "%"});

            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                id = resultSet.getInt(0);
                item = resultSet.getString(1);
                date = resultSet.getString(2);
                newsText = resultSet.getString(3);
                retList.add(new News(id, item, date, newsText, 0, 0));

                resultSet.moveToNext();
            }

            if (resultSet != null)
                resultSet.close();

            viewedIds = new ArrayList<>();
            Cursor rs = mtisDatabase.rawQuery("SELECT news_id FROM news_viewed_table;", null);
            rs.moveToFirst();
            for (int i = 0; i < rs.getCount(); i++) {
                id = rs.getInt(0);
                viewedIds.add(id);
                rs.moveToNext();
            }
            if (rs != null)
                rs.close();
        }
        finally {
            mtisDatabase.close();
        }
        for (News n : retList) {
            if (viewedIds.contains(n.getNewsId()))
                n.setViewed(1);
        }
        mtisDatabase.close();
        return retList;
    }

    /**
     * Returns true only when every download and every save succeeded. News is not part of this
     * update. Icons and the background image are written to the cache during the download phase,
     * so they can change even when a later download makes this return false.
     */
    public synchronized static boolean updateData(ContextWrapper cw) {
        ArrayList<Packet> packetsList;
        ArrayList<Channel> channelsList;
        ArrayList<ChannelsPacketsBinding> channelsPacketsList;
        ArrayList<Program> programsList;
        String aboutUsInfo;
        String contacts;

        // Everything is downloaded first so that a failed download leaves the stored data untouched
        try {
            packetsList = parseToPacketsList("http://www.tvprovider.example/api/tv/packages");
            channelsList = parseToChannelsList("http://www.tvprovider.example/api/tv/channels");
            downloadImages(cw, channelsList);

            channelsPacketsList = parseToChannelsPacketsList("http://www.tvprovider.example/api/tv/channelsinpackages");

            programsList = parseToProgramsList("http://www.tvprovider.example/api/tv/programmstest");

            // The info endpoint is fetched once; index 0 of its array gives the about text and
            // index 1 the contacts.
            String infoJSON = getJSONFromURL("http://www.tvprovider.example/api/info");
            aboutUsInfo = parseToAboutUsInfo(infoJSON, 0);
            contacts = parseToAboutUsInfo(infoJSON, 1);

            downloadMainImage(cw);

        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Each save runs in its own transaction, so a failure in a later save returns false while
        // the tables saved before it already hold the new data.
        try {

            savePacketsToDB(cw, packetsList);
            saveChannelsToDB(cw, channelsList);
            saveChannelsPacketsToDB(cw, channelsPacketsList);
            saveProgramsToDB(cw, programsList);
            saveAboutUsAndContacts(cw, aboutUsInfo, contacts);

        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Streams the background image into the cache file main_image, replacing the previous one; an
     * IOException becomes InfoDownloadException so updateData aborts before any table is replaced.
     */
    private static void downloadMainImage(ContextWrapper cw) throws InfoDownloadException {
        try {
            URL imageURL;
            InputStream inputStream;
            int dataSize;
            File cacheFile, cacheDir;

            String urlString = "http://www.tvprovider.example/i/tv_p/app_background.jpg";
            imageURL = new URL(urlString);

            imageURL.openConnection();
            inputStream = new BufferedInputStream(imageURL.openStream(), 10 * 1024);

            cacheDir = getCacheFolder(cw);
            cacheFile = new File(cacheDir, "main_image");
            FileOutputStream outputStream = new FileOutputStream(cacheFile);
            byte data[] = new byte[1024];

            while ((dataSize = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, dataSize);
            }
            inputStream.close();
            outputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new InfoDownloadException();
        }
    }

    /**
     * Replaces info_table with exactly one row holding both texts. It is private and not
     * synchronized, and its only caller here is the synchronized updateData.
     */
    private static void saveAboutUsAndContacts(ContextWrapper cw, String aboutUsInfo, String contacts) {
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            mtisDatabase.beginTransaction();
            mtisDatabase.execSQL("DROP TABLE IF EXISTS info_table");
            mtisDatabase.execSQL("CREATE TABLE IF NOT EXISTS info_table(" +
                    "about VARCHAR," +
                    "contacts VARCHAR);");

            try {
                mtisDatabase.execSQL("INSERT OR IGNORE INTO info_table (about, contacts) " +
                        "VALUES (?, ?);", new Object[]{aboutUsInfo, contacts});
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mtisDatabase.setTransactionSuccessful();
            mtisDatabase.endTransaction();
        }
        finally {
            mtisDatabase.close();
        }
    }

    /**
     * type selects the array element, 0 for the about text and 1 for the contacts; a shorter or
     * malformed array throws InfoDownloadException, and an element without text yields an empty
     * string.
     */
    private static String parseToAboutUsInfo(String jsonString, int type) throws InfoDownloadException {
        JSONObject jsonObject;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            jsonObject = jsonArray.getJSONObject(type);
            return jsonObject.optString("text");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new InfoDownloadException();
        }
    }

    /**
     * Index 0 holds the about text and index 1 the contacts; with an empty info_table both entries
     * stay null.
     */
    public synchronized static String[] getInfo(ContextWrapper cw) {
        String[] retList = new String[2];
        try {
            mtisDatabase = cw.openOrCreateDatabase("mtis_database", Context.MODE_PRIVATE, null);
            Cursor resultSet = mtisDatabase.rawQuery("Select about, contacts from info_table;", null);
            resultSet.moveToFirst();
            for (int i = 0; i < resultSet.getCount(); i++) {
                retList[0] = resultSet.getString(0);
                retList[1] = resultSet.getString(1);
            }
            if (resultSet != null)
                resultSet.close();
        }
        finally {
            mtisDatabase.close();
        }
        return retList;
    }
    /**
     * Decodes the named cache file, normally the one downloadMainImage writes, and falls back to
     * the bundled background drawable when the file cannot be opened.
     */
    public static Bitmap loadMainImage(ContextWrapper cw, String imageName) {
        File cacheDir, cacheFile;
        cacheDir = getCacheFolder(cw);
        cacheFile = new File(cacheDir, imageName);

        Bitmap imageBitmap;
        InputStream fileInputStream;
        BitmapFactory.Options bitmapOptions;
        try {
            fileInputStream = new FileInputStream(cacheFile);
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 1;
            bitmapOptions.inJustDecodeBounds = false;
            imageBitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
            fileInputStream.close();
        }
        catch (IOException e) {
            imageBitmap = BitmapFactory.decodeResource(cw.getResources(), R.drawable.background_image);
            e.printStackTrace();
        }
        return imageBitmap;
    }
}
