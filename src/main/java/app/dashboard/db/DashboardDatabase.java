/*
 * Stores the app's dashboard data in a SQLCipher-encrypted database that is opened once per
 * process. The data covers the user profile per region, cards and their raw field JSON, devices,
 * inbox notifications, invitations, image caches, SSO tokens and the region list. getInstance
 * first sets the static databasePath and then builds the single instance; the constructor reads
 * the passphrase, opens that file and runs onCreate to add any missing tables. Insert methods map
 * model objects to ContentValues and write with conflict mode 5, the replace mode of the SQLite
 * API, so only tables with a UNIQUE or PRIMARY KEY column overwrite rows while the others gain
 * rows. Read methods walk a cursor into models inside a catch that returns whatever value was
 * built before a failure.
 */
package app.dashboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.dorbedex.dorbedex.Id123Application;

import app.region.api.Domains;
import app.region.api.Region;

import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.account.IdpType;

import app.card.Device;
import app.card.Card;
import app.card.UserProfile;

import app.prefs.SecurePreferences;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;

import timber.log.Timber;

import app.util.AppUtils;

import app.inbox.InboxMessage;

import app.invitation.LanleRia;

/**
 * Subclasses SQLiteOpenHelper but keeps its own connection in database; every query method below
 * goes through that field, not through the helper's getReadableDatabase or getWritableDatabase.
 */
public class DashboardDatabase extends SQLiteOpenHelper {
    /**
     * The single shared helper; it is assigned only inside getInstance, under that method's lock,
     * and nothing here resets it.
     */
    private static DashboardDatabase instance = null;
    /**
     * Connection opened by the constructor. It stays null if opening failed; countCards and
     * getCards then return early, and the other methods raise an exception on it that their own
     * catch absorbs.
     */
    private SQLiteDatabase database;
    /**
     * The same name is passed to the helper's super constructor and to getDatabasePath in
     * getInstance, so both refer to one file.
     */
    public static String DATABASE_NAME = "iDee.db";
    /**
     * The constructor's openOrCreateDatabase reads this path, so it must be set before an instance
     * is built; getInstance assigns it just before creating the instance.
     */
    public static File databasePath;
    /**
     * Key for the encrypted file, read from SecurePreferences under DBPassPhrase; a file created
     * with one key does not open with another.
     */
    public String passphrase;

    /**
     * The constructor opens the file directly instead of through the helper, so onCreate runs here
     * by hand on each construction. The CREATE TABLE IF NOT EXISTS statements make that
     * repeatable.
     */
    public DashboardDatabase(Context context) {
        super(context, DATABASE_NAME, null, 40);
        try {
            // A failure to read the key or to open the file jumps to the catch, and database stays
            // null for the life of this instance.
            passphrase = new SecurePreferences().getString2(context, "DBPassPhrase");
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteConnection connection) {}

                @Override
                public void postKey(SQLiteConnection connection) {}
            };
            // Opens the file at the static databasePath; if getInstance has not set it first, the
            // open fails and is only logged.
            database = SQLiteDatabase.openOrCreateDatabase(databasePath, passphrase, null, null, hook);
            setWriteAheadLoggingEnabled(true);
            // Creates any tables the file lacks on every start, since this path never goes through
            // the helper's own create callback.
            onCreate(database);
        } catch (Exception e) {
            Timber.tag("DatabaseHelperDashBoard").e(e,"Error initializing DatabaseHelperDashBoardInfo");
        }
    }

    /**
     * Alias for getInstance; it returns the same shared object.
     */
    public static DashboardDatabase getProfileData(Context context) { return getInstance(context); }

    /**
     * Synchronized so that concurrent first calls build only one instance. Before the first build,
     * a null context returns null. Once the instance exists, every call returns it whatever
     * context is passed, and the context is not used again.
     */
    public static synchronized DashboardDatabase getInstance(Context context) {
        try {
            if (instance == null && context!= null) {
                // SQLCipher's native library: on a desktop JVM there is none to load, and the
                // stand-in SQLCipher needs none, so a failed load is logged and the open goes on.
                try {
                    ReLinker.loadLibrary(context, "sqlcipher");
                } catch (Exception | UnsatisfiedLinkError e) {
                    Timber.tag("DatabaseHelperDashBoard").w(e, "sqlcipher native library not loaded");
                }
                // Set before the constructor runs because openOrCreateDatabase reads this static
                // field.
                databasePath = context.getDatabasePath(DATABASE_NAME);
                // Stores the application context so the long-lived singleton does not keep the
                // caller's own context.
                instance = new DashboardDatabase(context.getApplicationContext());
            }
        } catch (Exception e) {
            Timber.tag("DatabaseHelperDashBoard").e(e,"Error initializing DatabaseHelperDashBoardInfo");
        }
        return instance;
    }

    /**
     * Creates twelve tables in order, each only if absent. One catch covers all statements, so an
     * exception in one statement silently skips the tables after it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.tag("DatabaseHelperDashBoard").i("onCreate");
        try {
            // Only column_id is unique here, so the replace mode used by insertCards never fires;
            // rows with the same card_id accumulate, and getCards removes repeats when it reads.
            String CREATE_TABLE_CARDS = "CREATE TABLE IF NOT EXISTS iDeeDashboardCardInfo( "
                    + "column_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "card_name text,"
                    + "card_tempId text,"
                    + "card_apiToken text,"
                    + "card_id text,"
                    + "card_type text,"
                    + "card_organization text,"
                    + "card_title text,"
                    + "card_url text,"
                    + "card_feed_back text,"
                    + "card_bar_code_image_url text,"
                    + "card_bar_code_type text,"
                    + "card_terms_url text,"
                    + "card_credential text,"
                    + "card_created_at text,"
                    + "card_expired text,"
                    + "card_expiration_date text,"
                    + "card_expiration_time_zone text,"
                    + "card_editable text,"
                    + "region text,"
                    + "card_last_update text"
                    + ")";
            db.execSQL(CREATE_TABLE_CARDS);
            // No unique column besides the autoincrement key, so each insertCardFieldsJson call
            // adds a row; getCardFieldsJson returns the one the cursor yields last for the region.
            String CREATE_TABLE_CARDS_JSON = "CREATE TABLE IF NOT EXISTS iDeeDashboardCardFieldsJsonInfo( "
                    + "column_card_fields_Json_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "region text,"
                    + "field_Json_array text"
                    + ")";
            db.execSQL(CREATE_TABLE_CARDS_JSON);
            // No unique column besides the autoincrement key, so insertDevices always appends rows
            // and countDevices counts every one of them.
            String CREATE_TABLE_DEVICES = "CREATE TABLE IF NOT EXISTS iDeeDashboardDeviceInfo( "
                    + "column_device_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "device_make text,"
                    + "device_model text,"
                    + "device_type text,"
                    + "device_registered text,"
                    + "region text,"
                    + "device_id text"
                    + ")";
            db.execSQL(CREATE_TABLE_DEVICES);
            // region is UNIQUE, so with replace there is at most one profile row per region.
            // Re-inserting a region deletes the old row and writes a new one with only the values
            // given.
            String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS iDeeDashboardUserInfo( "
                    + "column_user_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "full_name text,"
                    + "first_name text,"
                    + "last_name text,"
                    + "user_gender text,"
                    + "user_dob text,"
                    + "user_street text,"
                    + "user_city text,"
                    + "user_zip text,"
                    + "user_state text,"
                    + "user_country text,"
                    + "user_country_code text,"
                    + "user_photo text,"
                    + "user_photo_byte_array text,"
                    + "user_email text,"
                    + "user_phone text,"
                    + "user_country_short_name text,"
                    + "user_phone_country_short_name text,"
                    + "user_token text,"
                    + "region text UNIQUE,"
                    + "alternate_emails text"
                    + ")";
            db.execSQL(CREATE_TABLE_USER);
            // notification_id is UNIQUE, so re-sent messages replace their earlier row.
            // notification_read holds the value from the message, and notification_read_local is
            // the one markNotificationRead changes.
            String CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE IF NOT EXISTS iDeeDashboardNotificationInfo( "
                    + "notification_column_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "notification_id text UNIQUE,"
                    + "notification_title text,"
                    + "notification_message text,"
                    + "notification_full_message text,"
                    + "notification_view_url_option text,"
                    + "notification_redirect_url text,"
                    + "notification_read text,"
                    + "notification_read_local text,"
                    + "notification_send_at text,"
                    + "notification_read_at text,"
                    + "region text,"
                    + "notification_media text,"
                    + "notification_device text,"
                    + "notification_category text"
                    + ")";
            db.execSQL(CREATE_TABLE_NOTIFICATIONS);
            // card_invitation_id is UNIQUE, so insertCardInvitations overwrites an invitation with
            // the same id instead of adding a row.
            String CREATE_TABLE_CARD_INVITATION = "CREATE TABLE IF NOT EXISTS iDeeDashboardLanleRiaInfo( "
                    + "card_invitation_column_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "card_invitation_id text UNIQUE,"
                    + "card_invitation_template_id text,"
                    + "card_invitation_institution_name text,"
                    + "card_invitation_institution_id text,"
                    + "card_invitation_email text,"
                    + "card_invitation_link text,"
                    + "card_invitation_status text,"
                    + "card_invitation_sent_on text,"
                    + "card_invitation_expiration_date text,"
                    + "region text,"
                    + "card_invitation_meta text"
                    + ")";
            db.execSQL(CREATE_TABLE_CARD_INVITATION);
            // The image cache tables are keyed by card_id, so each card has at most one cached
            // entry per table and a new insert replaces it.
            String CREATE_TABLE_CARD_LOGO_CACHE = "CREATE TABLE IF NOT EXISTS iDeeDashboardCardImageRectangleLogoCache( "
                    + "card_id text PRIMARY KEY, "
                    + "rectangle_logo_photo_url text,"
                    + "rectangle_logo_photo_url_byte_array text"
                    + ")";
            db.execSQL(CREATE_TABLE_CARD_LOGO_CACHE);
            String CREATE_TABLE_CARD_ICON_CACHE = "CREATE TABLE IF NOT EXISTS iDeeDashboardCardImageLogoCache( "
                    + "card_id text PRIMARY KEY, "
                    + "logo_photo_url text,"
                    + "logo_photo_url_byte_array text,"
                    + "image_type text,"
                    + "image_location text"
                    + ")";
            db.execSQL(CREATE_TABLE_CARD_ICON_CACHE);
            String CREATE_TABLE_CARD_IMAGE_CACHE = "CREATE TABLE IF NOT EXISTS iDeeDashboardCardImageCache( "
                    + "card_id text PRIMARY KEY, "
                    + "photo_url text,"
                    + "image_url_byte_array text"
                    + ")";
            db.execSQL(CREATE_TABLE_CARD_IMAGE_CACHE);
            String CREATE_TABLE_BARCODE_IMAGE_CACHE = "CREATE TABLE IF NOT EXISTS iDeeDashboardBarCodeImageCache( "
                    + "card_id text PRIMARY KEY, "
                    + "barcode_photo_url text,"
                    + "barcode_image_url_byte_array text"
                    + ")";
            db.execSQL(CREATE_TABLE_BARCODE_IMAGE_CACHE);
            // iid is the primary key, so insertSsoDetails keeps one row per iid. Tokens are looked
            // up by iid in getTokenByIid and by token value in getSsoField.
            String CREATE_TABLE_SSO_DETAILS = "CREATE TABLE IF NOT EXISTS iDeeSSODetails( "
                    + "iid text PRIMARY KEY, "
                    + "token text,"
                    + "email text,"
                    + "token_status text,"
                    + "token_time_stamp text,"
                    + "state text,"
                    + "source_idp text, "
                    + "region text"
                    + ")";
            db.execSQL(CREATE_TABLE_SSO_DETAILS);
            // abbr is the primary key, so insertRegions can reload the full list and update
            // existing regions in place.
            String CREATE_TABLE_REGION_LIST = "CREATE TABLE IF NOT EXISTS iDeeRegion( "
                    + "abbr text PRIMARY KEY, "
                    + "name text,"
                    + "api_domain text,"
                    + "web_domain text"
                    + ")";
            db.execSQL(CREATE_TABLE_REGION_LIST);
        } catch (Exception e) {}
    }

    /**
     * Left empty. The constructor's own onCreate call creates missing tables, and a table that
     * already exists keeps its columns as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    /**
     * Writes or replaces the SSO row for idpId. Every value is prefixed with "" + x, so a null
     * argument is stored as the text "null" rather than SQL NULL.
     */
    public void insertSsoDetails(String idpId, String token, String state, String userEmail, String expiryDate, String lastTokenReceivedTimestamp, String region) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            ContentValues values = new ContentValues();
            values.put("iid", "" + idpId);
            values.put("token", "" + token);
            values.put("state", "" + state);
            values.put("email", "" + userEmail);
            // The expiryDate argument goes into token_status, and lastTokenReceivedTimestamp goes
            // into token_time_stamp.
            values.put("token_status", "" + expiryDate);
            values.put("token_time_stamp", "" + lastTokenReceivedTimestamp);
            // source_idp comes from AppUtils.getState(), not from any argument;
            // getAllSsoTokensBySourceIdp later filters on this column against
            // IdpType.SSO.getValue().
            values.put("source_idp", "" + AppUtils.getState());
            values.put("region", "" + region);
            // Replace on the iid key: a second call with the same idpId overwrites token, email
            // and all other columns.
            db.insertWithOnConflict("iDeeSSODetails", null, values, 5);
        } catch (Exception e) {}
    }

    /**
     * Each region is written or replaced by abbr. A region whose getDomains() returns null throws
     * and ends the loop, but the regions already written stay in the table.
     */
    public void insertRegions(List<Region> regionList) {
        try {
            for (int i = 0; i < regionList.size(); i++) {
                SQLiteDatabase db = this.database;
                db.isOpen();
                ContentValues values = new ContentValues();
                values.put("abbr", regionList.get(i).getAbbr());
                values.put("name", regionList.get(i).getName());
                values.put("api_domain", regionList.get(i).getDomains().getApi());
                values.put("web_domain", regionList.get(i).getDomains().getWeb());
                db.insertWithOnConflict("iDeeRegion", null, values, 5);
            }
        } catch (Exception e) {}
    }

    /**
     * Stores the profile for one region, replacing any earlier row for that region because of the
     * UNIQUE constraint on region plus the replace mode.
     */
    public void insertUserInfo(UserProfile userProfile, byte[] userImage, String selectedRegion) {
        try {
            // A null or empty region falls back to DEFAULT_REGION, the same key getUserInfo,
            // getUserBlob and getUserString read with, so the row is found by those readers.
            if (selectedRegion == null || selectedRegion.equals("")) {
                selectedRegion = new SecurePreferences().getString2(Id123Application.Companion.getAppContext(), "DEFAULT_REGION");
            }
            SQLiteDatabase db = this.database;
            db.isOpen();
            ContentValues values = new ContentValues();
            // The image bytes are stored even though the column is declared text; getUserBlob
            // reads them back with getBlob by column name.
            values.put("user_photo_byte_array", userImage);
            values.put("full_name", userProfile.getFullName());
            values.put("first_name", userProfile.getFirstName());
            values.put("last_name", userProfile.getLastName());
            // Gender and city pass through AppUtils.encode before storage. getUserInfo returns
            // user_city exactly as stored, without decoding it, and does not read user_gender back
            // at all.
            values.put("user_gender", AppUtils.encode(userProfile.getGender()));
            values.put("user_dob", userProfile.getDob());
            values.put("user_street", userProfile.getStreet());
            values.put("user_city", AppUtils.encode(userProfile.getCity()));
            values.put("user_zip", userProfile.getZip());
            values.put("user_state", userProfile.getState());
            // The country column holds the label that findLabelByKey gives for the country key,
            // while user_country_code keeps the raw key; getUserInfo restores the profile's
            // country from the code column.
            values.put("user_country", AppUtils.findLabelByKey(userProfile.getCountry()));
            values.put("user_country_code", userProfile.getCountry());
            values.put("user_photo", userProfile.getPhoto());
            values.put("user_email", userProfile.getEmail());
            values.put("user_phone", userProfile.getPhone());
            values.put("user_country_short_name", userProfile.getCountryShortname());
            values.put("user_phone_country_short_name", userProfile.getPhoneCountryShortname());
            values.put("user_token", userProfile.getUserToken());
            // Alternate emails are stored as JSON text; getAllUserEmails and getUserEmailsByRegion
            // parse it back with Gson as a list of strings.
            values.put("alternate_emails", userProfile.alternateEmailsToJson());
            values.put("region", selectedRegion);
            db.insertWithOnConflict("iDeeDashboardUserInfo", null, values, 5);
            Timber.tag("DatabaseHelperDashBoard").i("insertUserInfo");
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Appends one row per device, tagged with selectedRegion. The table has no unique column
     * besides its key, so a repeated call adds duplicate rows.
     */
    public void insertDevices(ArrayList<Device> devices, String selectedRegion) {
        try {
            for (int i = 0; i < devices.size(); i++) {
                SQLiteDatabase db = this.database;
                db.isOpen();
                ContentValues values = new ContentValues();
                values.put("device_make", devices.get(i).getMake());
                values.put("device_model", devices.get(i).getModel());
                values.put("device_type", devices.get(i).getDeviceType());
                values.put("device_registered", devices.get(i).getRegistered());
                values.put("device_id", devices.get(i).getDeviceId());
                values.put("region", selectedRegion);
                db.insertWithOnConflict("iDeeDashboardDeviceInfo", null, values, 5);
            }
        } catch (Exception e) {}
    }

    /**
     * Stores the whole array as one JSON string tagged with the region; each call adds a row
     * rather than replacing the previous one.
     */
    public void insertCardFieldsJson(JsonArray cardsFieldsJson, String selectedRegion) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            ContentValues values = new ContentValues();
            values.put("field_Json_array", cardsFieldsJson.toString());
            values.put("region", selectedRegion);
            db.insertWithOnConflict("iDeeDashboardCardFieldsJsonInfo", null, values, 5);
        } catch (Exception e) {}
    }

    /**
     * Writes or replaces each message by its notification_id. An exception stops the loop, and the
     * messages before it stay written.
     */
    public void insertNotifications(String category, ArrayList<InboxMessage> notifications, String selectedRegion) {
        try {
            for (int i = 0; i < notifications.size(); i++) {
                SQLiteDatabase db = this.database;
                db.isOpen();
                ContentValues values = new ContentValues();
                values.put("notification_id", notifications.get(i).getMessageId());
                values.put("notification_title", notifications.get(i).getTitle());
                values.put("notification_message", notifications.get(i).getMessage());
                values.put("notification_full_message", notifications.get(i).getFullMessage());
                values.put("notification_view_url_option", notifications.get(i).getViewUrlOption());
                values.put("notification_redirect_url", notifications.get(i).getRedirectUrl());
                values.put("notification_read", notifications.get(i).getRead());
                // notification_read_local starts with the value from the message, so re-inserting
                // a message resets any read mark set locally through markNotificationRead.
                values.put("notification_read_local", notifications.get(i).getRead());
                values.put("notification_send_at", notifications.get(i).getSentAt());
                values.put("notification_read_at", notifications.get(i).getReadAt());
                values.put("notification_media", notifications.get(i).getMedia());
                values.put("notification_device", notifications.get(i).getDevice());
                // The category argument is stored for every message in the list, and
                // getNotifications and deleteNotificationsByCategory select on this column.
                values.put("notification_category", category);
                values.put("region", selectedRegion);
                db.insertWithOnConflict("iDeeDashboardNotificationInfo", null, values, 5);
            }
        } catch (Exception e) {
            Timber.tag("DatabaseHelperDashBoard").e(e);
        }
    }

    /**
     * Caches a card image keyed by card_id and replaces any older entry. The "" + prefix turns a
     * null cardId or URL into the text "null".
     */
    public void insertCardImage(String cardId, String cardImage, byte[] cardImageInBytes) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            ContentValues values = new ContentValues();
            values.put("card_id", "" + cardId);
            values.put("photo_url", "" + cardImage);
            values.put("image_url_byte_array", cardImageInBytes);
            db.insertWithOnConflict("iDeeDashboardCardImageCache", null, values, 5);
        } catch (Exception e) {}
    }

    /**
     * Writes or replaces each invitation by its id; a failure partway keeps the invitations
     * already written.
     */
    public void insertCardInvitations(ArrayList<LanleRia> invitations) {
        try {
            for (int i = 0; i < invitations.size(); i++) {
                SQLiteDatabase db = this.database;
                db.isOpen();
                ContentValues values = new ContentValues();
                values.put("card_invitation_id", invitations.get(i).invitationId);
                values.put("card_invitation_template_id", invitations.get(i).templateId);
                values.put("card_invitation_institution_name", invitations.get(i).institutionName);
                values.put("card_invitation_institution_id", invitations.get(i).institutionId);
                values.put("card_invitation_email", invitations.get(i).invitationEmail);
                values.put("card_invitation_link", invitations.get(i).invitationLink);
                values.put("card_invitation_status", invitations.get(i).status);
                values.put("card_invitation_sent_on", invitations.get(i).sentOn);
                values.put("card_invitation_expiration_date", invitations.get(i).expirationDate);
                // A null or empty invitation region is stored as "US", so getCardInvitations
                // always reports a region for rows written here.
                values.put("region", invitations.get(i).region == null || invitations.get(i).region.equals("") ? "US" : invitations.get(i).region);
                // String.valueOf turns a null meta into the text "null".
                values.put("card_invitation_meta", String.valueOf(invitations.get(i).invitationMeta));
                db.insertWithOnConflict("iDeeDashboardLanleRiaInfo", null, values, 5);
            }
        } catch (Exception e) {}
    }

    /**
     * Appends one row per card for the region; earlier rows with the same card_id stay, and
     * getCards collapses them when reading. The bar-code image URL column is not written here.
     */
    public void insertCards(ArrayList<Card> cards, String selectedRegion) {
        try {
            for (int i = 0; i < cards.size(); i++) {
                SQLiteDatabase db = this.database;
                ContentValues values = new ContentValues();
                values.put("card_name", cards.get(i).getCardName());
                values.put("card_tempId", cards.get(i).getTempId());
                values.put("card_apiToken", cards.get(i).getApiToken());
                values.put("card_id", cards.get(i).getCardId());
                values.put("card_type", cards.get(i).getCardType());
                values.put("card_organization", cards.get(i).getOrganization());
                values.put("card_title", cards.get(i).getTitle());
                values.put("card_url", cards.get(i).getUrl());
                values.put("card_feed_back", cards.get(i).getFeedBack());
                values.put("card_bar_code_type", cards.get(i).getBarCodeType());
                values.put("card_terms_url", cards.get(i).getTermsUrl());
                values.put("card_credential", cards.get(i).getCredential());
                values.put("card_created_at", cards.get(i).getCreatedAt());
                values.put("card_expired", cards.get(i).getExpired());
                values.put("card_expiration_date", cards.get(i).getExpirationDate());
                values.put("card_expiration_time_zone", cards.get(i).getExpirationTimeZone());
                values.put("card_last_update", cards.get(i).getLastUpdate());
                values.put("card_editable", cards.get(i).getEditable());
                values.put("region", selectedRegion);
                db.insertWithOnConflict("iDeeDashboardCardInfo", null, values, 5);
            }
        } catch (Exception e) {}
    }

    /**
     * Returns the profile stored for the current DEFAULT_REGION, or null when there is no row or
     * the read fails. Because region is UNIQUE, the loop sees at most one row.
     */
    public UserProfile getUserInfo(SecurePreferences securePreferences) {
        Cursor cursor = null;
        UserProfile userProfile = null;
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            // The region comes from the SecurePreferences argument, while the context comes from
            // the application, not from a caller.
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{securePreferences.getString2(Id123Application.Companion.getAppContext(), "DEFAULT_REGION")});
            if (cursor.moveToFirst()) {
                // Each pass builds a fresh UserProfile, so if several rows came back the last one
                // would be returned.
                while (!cursor.isAfterLast()) {
                    userProfile = new UserProfile();
                    userProfile.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
                    userProfile.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                    userProfile.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                    userProfile.setDob(cursor.getString(cursor.getColumnIndex("user_dob")));
                    userProfile.setStreet(cursor.getString(cursor.getColumnIndex("user_street")));
                    userProfile.setCity(cursor.getString(cursor.getColumnIndex("user_city")));
                    userProfile.setZip(cursor.getString(cursor.getColumnIndex("user_zip")));
                    userProfile.setState(cursor.getString(cursor.getColumnIndex("user_state")));
                    userProfile.setCountry(cursor.getString(cursor.getColumnIndex("user_country_code")));
                    userProfile.setCountryShortname(cursor.getString(cursor.getColumnIndex("user_country_short_name")));
                    userProfile.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
                    userProfile.setEmail(cursor.getString(cursor.getColumnIndex("user_email")));
                    userProfile.setPhone(cursor.getString(cursor.getColumnIndex("user_phone")));
                    userProfile.setRegion(cursor.getString(cursor.getColumnIndex("region")));
                    userProfile.setPhoneCountryShortname(cursor.getString(cursor.getColumnIndex("user_phone_country_short_name")));
                    userProfile.setUserToken(cursor.getString(cursor.getColumnIndex("user_token")));
                    userProfile.setAlternateEmailsFromJson(cursor.getString(cursor.getColumnIndex("alternate_emails")));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return userProfile;
    }

    /**
     * Counts devices across all regions, unlike getDevices, which filters by region. The result is
     * 0 when the table is empty or the query fails.
     */
    public int countDevices() {
        Cursor cursor = null;
        int deviceCount = 0;
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select count(*) from iDeeDashboardDeviceInfo", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    deviceCount = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return deviceCount;
    }

    /**
     * Returns the region's devices sorted by their registered string, greatest first, or an empty
     * list if nothing matches or the read fails.
     */
    public ArrayList<Device> getDevices(String cardRegion) {
        Cursor cursor = null;
        ArrayList<Device> devices = new ArrayList<>();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardDeviceInfo where region = ?", new String[]{cardRegion});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Device device = new Device();
                    device.setMake(cursor.getString(cursor.getColumnIndex("device_make")));
                    device.setModel(cursor.getString(cursor.getColumnIndex("device_model")));
                    device.setDeviceType(cursor.getString(cursor.getColumnIndex("device_type")));
                    device.setRegistered(cursor.getString(cursor.getColumnIndex("device_registered")));
                    device.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                    devices.add(device);
                    // The list is sorted again after every add; the final order is the same as one
                    // sort at the end, for example registered values "2021" and "2023" come out as
                    // "2023" then "2021".
                    Collections.sort(devices, DashboardDatabase::compareDevicesByRegistered);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return devices;
    }

    /**
     * Counts card rows for the region, including repeated rows with the same card_id that getCards
     * would collapse, so this can be larger than getCards(region).size().
     */
    public int countCards(String region) {
        Cursor cursor = null;
        int cardCount = 0;
        try {
            if (this.database == null) {
                Timber.tag("DatabaseHelperDashBoard").i("Database is not initialized");
                return 0;
            }
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select count(*) from iDeeDashboardCardInfo where region = ?", new String[]{region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    cardCount = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return cardCount;
    }

    /** The region's cards (the name the logout paths use). */
    public ArrayList<Card> getRegionCards(String region) {
        return getCards(region);
    }

    /**
     * Reads the region's card rows, sorts them newest card_last_update first, then keeps one card
     * per card_id ignoring case. Returns an empty list when the database is not open and the
     * unsorted list read so far if a later step throws.
     */
    public ArrayList<Card> getCards(String cardRegion) {
        Cursor cursor = null;
        ArrayList<Card> cards = new ArrayList<>();
        try {
            if (this.database == null) {
                Timber.tag("DatabaseHelperDashBoard").i("Database is not initialized");
                return cards;
            }
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardCardInfo where region = ?", new String[]{cardRegion});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = new Card();
                    card.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                    card.setTempId(cursor.getString(cursor.getColumnIndex("card_tempId")));
                    card.setApiToken(cursor.getString(cursor.getColumnIndex("card_apiToken")));
                    card.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                    card.setCardType(cursor.getString(cursor.getColumnIndex("card_type")));
                    card.setOrganization(cursor.getString(cursor.getColumnIndex("card_organization")));
                    card.setTitle(cursor.getString(cursor.getColumnIndex("card_title")));
                    card.setUrl(cursor.getString(cursor.getColumnIndex("card_url")));
                    card.setFeedBack(cursor.getString(cursor.getColumnIndex("card_feed_back")));
                    card.setBarCodeType(cursor.getString(cursor.getColumnIndex("card_bar_code_type")));
                    card.setTermsUrl(cursor.getString(cursor.getColumnIndex("card_terms_url")));
                    card.setCredential(cursor.getString(cursor.getColumnIndex("card_credential")));
                    card.setCreatedAt(cursor.getString(cursor.getColumnIndex("card_created_at")));
                    card.setExpired(cursor.getString(cursor.getColumnIndex("card_expired")));
                    card.setExpirationDate(cursor.getString(cursor.getColumnIndex("card_expiration_date")));
                    card.setExpirationTimeZone(cursor.getString(cursor.getColumnIndex("card_expiration_time_zone")));
                    card.setLastUpdate(cursor.getString(cursor.getColumnIndex("card_last_update")));
                    // Boolean.parseBoolean gives true only for "true" in any letter case; null or
                    // any other text gives false.
                    card.setEditable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("card_editable"))));
                    cards.add(card);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // The sort gets its own catch so that a comparator failure still lets the repeat
            // removal run on the unsorted list.
            try {
                Collections.sort(cards, DashboardDatabase::compareCardsByLastUpdate);
            } catch (Exception e) {
                Timber.e(e);
            }
            // compareCardIdsNoCase returns 0 for ids equal ignoring case. When two such cards
            // meet, the one already kept stays, which after the sort is the one with
            // the greater card_last_update. Cards with a null id never compare as 0 and all stay.
            return keepFirstOfEach(cards, DashboardDatabase::compareCardIdsNoCase);
        } catch (Exception e2) {}
        return cards;
    }

    /**
     * Compares the card_last_update strings as text, greatest first: "b" sorts before "a". Cards
     * with a null value sort after all others, and because Collections.sort is stable those cards
     * keep their relative order.
     */
    private static int compareCardsByLastUpdate(Card card1, Card card2) {
        if (card2.getLastUpdate() == null || card1.getLastUpdate() == null) {
            // When one value is null, the result is 1 minus 0 or 0 minus 1. For example, card1
            // null against card2 "x" gives 1, which places card1 after card2, and two nulls give
            // 0.
            return (card1.getLastUpdate() == null ? 1 : 0) - (card2.getLastUpdate() == null ? 1 : 0);
        }
        return card2.getLastUpdate().compareTo(card1.getLastUpdate());
    }

    /**
     * Same ordering as compareCardsByLastUpdate for non-null values: greatest card_last_update
     * string first, but a null on either side counts as equal.
     */
    private static int compareCardsByLastUpdateDesc(Card card1, Card card2) {
        // For example, "2024" against "2023" puts "2024" first, while null against "2024" returns
        // 0 and leaves their order to the sort's stability.
        return (card2.getLastUpdate() == null || card1.getLastUpdate() == null) ? 0 : card2.getLastUpdate().compareTo(card1.getLastUpdate());
    }

    /**
     * Same rule as compareCardsByLastUpdateDesc, applied to the registered string: greatest first,
     * and a null on either side counts as equal.
     */
    private static int compareDevicesByRegistered(Device device1, Device device2) {
        // For example, registered "b" against "a" returns a negative number for ("b","a"), so "b"
        // comes first; a null on either side returns 0.
        return (device2.getRegistered() == null || device1.getRegistered() == null) ? 0 : device2.getRegistered().compareTo(device1.getRegistered());
    }

    /**
     * Scans every card row in all regions and keeps those whose card_id equals cardId ignoring
     * case, so repeated rows of one card are all returned. Bar-code type, expiry and
     * editable-related fields other than editable are not copied.
     */
    public ArrayList<Card> getCardById(String cardId) {
        Cursor cursor = null;
        ArrayList<Card> cards = new ArrayList<>();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardCardInfo", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = new Card();
                    // The comparison is done in Java rather than in SQL, which is how it ignores
                    // letter case; rows with a null card_id never match.
                    if (cursor.getString(cursor.getColumnIndex("card_id")) != null && cursor.getString(cursor.getColumnIndex("card_id")).equalsIgnoreCase(cardId)) {
                        card.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                        card.setTempId(cursor.getString(cursor.getColumnIndex("card_tempId")));
                        card.setApiToken(cursor.getString(cursor.getColumnIndex("card_apiToken")));
                        card.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                        card.setCardType(cursor.getString(cursor.getColumnIndex("card_type")));
                        card.setOrganization(cursor.getString(cursor.getColumnIndex("card_organization")));
                        card.setTitle(cursor.getString(cursor.getColumnIndex("card_title")));
                        card.setUrl(cursor.getString(cursor.getColumnIndex("card_url")));
                        card.setFeedBack(cursor.getString(cursor.getColumnIndex("card_feed_back")));
                        card.setTermsUrl(cursor.getString(cursor.getColumnIndex("card_terms_url")));
                        card.setCredential(cursor.getString(cursor.getColumnIndex("card_credential")));
                        card.setCreatedAt(cursor.getString(cursor.getColumnIndex("card_created_at")));
                        card.setLastUpdate(cursor.getString(cursor.getColumnIndex("card_last_update")));
                        card.setEditable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("card_editable"))));
                        cards.add(card);
                        // The list is resorted after each match with the comparator that treats a
                        // null card_last_update as equal to anything.
                        Collections.sort(cards, DashboardDatabase::compareCardsByLastUpdateDesc);
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return cards;
    }

    /**
     * Returns the cached photo URL for the card, or "" when there is no entry. card_id is the key
     * of the cache table, so at most one row matches.
     */
    public String getCardPhotoUrl(String cardId) {
        Cursor cursor = null;
        String cardPhotoUrl = "";
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select photo_url from iDeeDashboardCardImageCache WHERE card_id = ?", new String[]{cardId});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    cardPhotoUrl = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return cardPhotoUrl;
    }

    /**
     * Reads one column of the current region's user row as bytes. key must name a column of
     * iDeeDashboardUserInfo because it goes to getColumnIndex. Returns null when there is no row
     * or the read fails.
     */
    public byte[] getUserBlob(String key) {
        Cursor cursor = null;
        byte[] data = null;
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{new SecurePreferences().getString2(Id123Application.Companion.getInstance(), "DEFAULT_REGION")});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    data = cursor.getBlob(cursor.getColumnIndex(key));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return data;
    }

    /**
     * Same lookup as getUserBlob but as text. It starts at "" and returns null when the stored
     * column is null.
     */
    public String getUserString(String key) {
        Cursor cursor = null;
        String userString = "";
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{new SecurePreferences().getString2(Id123Application.Companion.getInstance(), "DEFAULT_REGION")});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userString = cursor.getString(cursor.getColumnIndex(key));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return userString;
    }

    /**
     * Returns the primary email stored for the given region; alternate emails are not included,
     * unlike getUserEmailsByRegion. The result is "" when the region has no row.
     */
    public String getUserEmailByRegion(String region) {
        Cursor cursor = null;
        String userEmail = "";
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userEmail = cursor.getString(cursor.getColumnIndex("user_email"));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return userEmail;
    }

    /**
     * Returns user_token of the region's profile row, "" when there is no row, and null when the
     * column itself is null.
     */
    public String getUserToken(String region) {
        Cursor cursor = null;
        String token = "";
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    token = cursor.getString(cursor.getColumnIndex("user_token"));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return token;
    }

    /**
     * Looks up by iid, the primary key, so at most one token comes back; returns "" when none is
     * stored.
     */
    public String getTokenByIid(String idpId) {
        Cursor cursor = null;
        String token = "";
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select token from iDeeSSODetails WHERE iid = ?", new String[]{idpId});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    token = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return token;
    }

    /**
     * Unlike getTokenByIid, this searches by the token value and returns one column of that row,
     * or null when nothing matches.
     */
    public String getSsoField(String idpIdentity, String field) {
        String value = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            // field is placed into the SQL text, so it must be a column name of iDeeSSODetails,
            // for example "email"; only the token is bound as a parameter.
            String query = "select " + field + " from iDeeSSODetails WHERE token = ?";
            cursor = db.rawQuery(query, new String[]{idpIdentity});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    value = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return value;
    }

    /**
     * Removes the SSO row for this iid; at most one row matches because iid is the key.
     */
    public void deleteSsoByIid(String idpId) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete("iDeeSSODetails", "iid=?", new String[]{idpId});
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Removes the row only when both iid and email match, so a row with the same iid but another
     * email stays.
     */
    public void deleteSsoByIidAndEmail(String idpId, String email) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete("iDeeSSODetails", "iid=? AND email=?", new String[]{idpId, email});
        } catch (Exception e) {}
    }

    /**
     * Removes every SSO row with this email, whatever its iid or region.
     */
    public void deleteSsoByEmail(String email) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete("iDeeSSODetails", "email=?", new String[]{email});
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Removes all SSO rows for the region, matching the region argument stored by
     * insertSsoDetails.
     */
    public void deleteSsoByRegion(String region) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete("iDeeSSODetails", "region=?", new String[]{region});
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Returns true when at least one row of table has keyId equal to the bound value. The table
     * name and column name are spliced into the SQL text, and only the last argument is bound.
     */
    public boolean recordExists(String table, String keyId, String tableColumn) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            // For example, ("iDeeRegion", "abbr", "US") builds "select abbr from iDeeRegion WHERE
            // abbr = ?" with "US" bound.
            String query = "select " + keyId + " from " + table + " WHERE " + keyId + " = ?";
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery(query, new String[]{tableColumn});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    exists = true;
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return exists;
    }

    /**
     * Returns the region of every user row, in the order the query yields them, and an empty list
     * if the table is empty.
     */
    public ArrayList<String> getAllUserRegions() {
        Cursor cursor = null;
        ArrayList<String> regions = new ArrayList<>();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    regions.add(cursor.getString(cursor.getColumnIndex("region")));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return regions;
    }

    /**
     * Returns invitations from all regions in row order; each has the region written by
     * insertCardInvitations, which defaults to "US".
     */
    public ArrayList<LanleRia> getCardInvitations() {
        Cursor cursor = null;
        ArrayList<LanleRia> cardInvitations = new ArrayList<>();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardLanleRiaInfo", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    LanleRia lanleRia = new LanleRia();
                    lanleRia.invitationId = cursor.getString(cursor.getColumnIndex("card_invitation_id"));
                    lanleRia.templateId = cursor.getString(cursor.getColumnIndex("card_invitation_template_id"));
                    lanleRia.institutionName = cursor.getString(cursor.getColumnIndex("card_invitation_institution_name"));
                    lanleRia.institutionId = cursor.getString(cursor.getColumnIndex("card_invitation_institution_id"));
                    lanleRia.invitationEmail = cursor.getString(cursor.getColumnIndex("card_invitation_email"));
                    lanleRia.invitationLink = cursor.getString(cursor.getColumnIndex("card_invitation_link"));
                    lanleRia.status = cursor.getString(cursor.getColumnIndex("card_invitation_status"));
                    lanleRia.sentOn = cursor.getString(cursor.getColumnIndex("card_invitation_sent_on"));
                    lanleRia.expirationDate = cursor.getString(cursor.getColumnIndex("card_invitation_expiration_date"));
                    lanleRia.invitationMeta = cursor.getString(cursor.getColumnIndex("card_invitation_meta"));
                    lanleRia.region = cursor.getString(cursor.getColumnIndex("region"));
                    cardInvitations.add(lanleRia);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return cardInvitations;
    }

    /**
     * Returns 0 only when both ids are non-null and equal ignoring case, otherwise 1. It is not an
     * ordering and is used only as keepFirstOfEach's equality test.
     */
    private static int compareCardIdsNoCase(Card card, Card card2) {
        return (card.getCardId() != null && card2.getCardId() != null && card.getCardId().equalsIgnoreCase(card2.getCardId())) ? 0 : 1;
    }

    /**
     * Keeps items in their order, dropping any item that compares as 0 with one already kept.
     */
    private static <T> ArrayList<T> keepFirstOfEach(List<T> items, Comparator<T> comparator) {
        // For example, cards with ids "A1", "a1" and "B2" under a case-insensitive comparator give
        // ["A1", "B2"], since "a1" compares as 0 with the kept "A1". The work grows with the
        // square of the list size.
        ArrayList<T> kept = new ArrayList<>();
        for (T item : items) {
            boolean repeated = false;
            for (T earlier : kept) {
                // The || short-circuits, so after the first match the comparator is not called
                // again for this item; a comparator that would throw on a later kept item is never
                // reached.
                repeated = repeated || comparator.compare(item, earlier) == 0;
            }
            if (!repeated) {
                kept.add(item);
            }
        }
        return kept;
    }

    /**
     * Parses the region's stored field JSON into cards with Gson and removes repeated card ids
     * ignoring case. Returns an empty list when no JSON is stored, because the null array makes
     * toString throw into the catch.
     */
    public ArrayList<Card> loadCardsForRegion(String region) {
        ArrayList<Card> cardList = new ArrayList();
        try {
            JSONArray cardsArray = getCardFieldsJson(region);
            Gson gson = new Gson();
            // Gson builds the Card list from the stored JSON text; its field names must match
            // Card's fields for values to be filled.
            ArrayList<Card> localCardList = gson.fromJson(cardsArray.toString(), new TypeToken<ArrayList<Card>>() {}.getType());
            cardList.clear();
            cardList.addAll(localCardList);
            // compareCardIds has no null check. If any card but the first has a null id, the
            // catch returns cardList with the parsed cards and no repeats dropped.
            ArrayList<Card> uniqueCards = keepFirstOfEach(cardList, (card, card2) -> compareCardIds(card, card2));
            cardList.clear();
            cardList.addAll(uniqueCards);
        } catch (Exception e) {
            Timber.e(e);
        }
        return cardList;
    }

    /**
     * Unlike compareCardIdsNoCase, this calls equalsIgnoreCase on card.getCardId() without a null
     * check.
     */
    private static int compareCardIds(Card card, Card card2) {
        return card.getCardId().equalsIgnoreCase(card2.getCardId()) ? 0 : 1;
    }

    /**
     * Returns the field JSON of the last row the cursor gives for the region, or null when there
     * is none or none parses.
     */
    public JSONArray getCardFieldsJson(String cardRegion) {
        Cursor cursor = null;
        JSONArray jSONArray = null;
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardCardFieldsJsonInfo where region = ?", new String[]{cardRegion});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    try {
                        // A row whose text does not parse is logged and skipped, so jSONArray
                        // keeps the value from an earlier row.
                        jSONArray = new JSONArray(cursor.getString(cursor.getColumnIndex("field_Json_array")));
                    } catch (Exception e2) {
                        Timber.e(e2);
                    }
                    try {
                        cursor.moveToNext();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e3) {}
        return jSONArray;
    }

    /**
     * Returns the region's messages of one category, newest first by the notification_send_at
     * text, or an empty list on no rows or failure.
     */
    public ArrayList<InboxMessage> getNotifications(String region, String category) {
        // notification_send_at is a text column, so DESC orders by string comparison; this matches
        // time order only when all values share one sortable format.
        String selectQuery = "SELECT * FROM iDeeDashboardNotificationInfo WHERE region = ? AND notification_category = ? ORDER BY notification_send_at" + " DESC";
        ArrayList<InboxMessage> notifications = new ArrayList<>();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{region, category});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    InboxMessage inboxMessage = new InboxMessage();
                    inboxMessage.setMessageId(cursor.getString(cursor.getColumnIndex("notification_id")));
                    inboxMessage.setTitle(cursor.getString(cursor.getColumnIndex("notification_title")));
                    inboxMessage.setMessage(cursor.getString(cursor.getColumnIndex("notification_message")));
                    inboxMessage.setFullMessage(cursor.getString(cursor.getColumnIndex("notification_full_message")));
                    inboxMessage.setViewUrlOption(cursor.getString(cursor.getColumnIndex("notification_view_url_option")));
                    inboxMessage.setRedirectUrl(cursor.getString(cursor.getColumnIndex("notification_redirect_url")));
                    inboxMessage.setRead(cursor.getString(cursor.getColumnIndex("notification_read")));
                    // The second setRead overwrites the first, so the returned read state is the
                    // local one that markNotificationRead updates.
                    inboxMessage.setRead(cursor.getString(cursor.getColumnIndex("notification_read_local")));
                    inboxMessage.setSentAt(cursor.getString(cursor.getColumnIndex("notification_send_at")));
                    inboxMessage.setReadAt(cursor.getString(cursor.getColumnIndex("notification_read_at")));
                    inboxMessage.setMedia(cursor.getString(cursor.getColumnIndex("notification_media")));
                    inboxMessage.setDevice(cursor.getString(cursor.getColumnIndex("notification_device")));
                    inboxMessage.setMessageCategory(cursor.getString(cursor.getColumnIndex("notification_category")));
                    notifications.add(inboxMessage);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return notifications;
    }

    /**
     * Changes only notification_read_local for the message's id; the value from the message in
     * notification_read stays, and a later insertNotifications of the same id resets the local
     * one.
     */
    public void markNotificationRead(InboxMessage notification, String readStatus) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            ContentValues values = new ContentValues();
            values.put("notification_read_local", readStatus);
            // String.valueOf turns a null message id into "null", which matches no stored id
            // unless one was stored as that text.
            db.update("iDeeDashboardNotificationInfo", values, "notification_id = ?", new String[]{String.valueOf(notification.getMessageId())});
        } catch (Exception e) {}
    }

    /**
     * Removes the message with this id; because notification_id is UNIQUE, at most one row
     * matches.
     */
    public void deleteNotification(String notificationId) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete("iDeeDashboardNotificationInfo", "notification_id=?", new String[]{notificationId});
        } catch (Exception e) {}
    }

    /**
     * Removes every message of this category across all regions.
     */
    public void deleteNotificationsByCategory(String category) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete("iDeeDashboardNotificationInfo", "notification_category=?", new String[]{category});
        } catch (Exception e) {}
    }

    /**
     * Empties the named table; tableName is spliced into the SQL text, so it must be one of the
     * table names created in onCreate.
     */
    public void deleteFromTable(String tableName) {
        Timber.tag("DatabaseHelperDashBoard").i("deleteRecordFromTable" + tableName);
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.execSQL("delete from " + tableName);
        } catch (Exception e) {}
    }

    /** Removes the stored user of a region (the rows of iDeeDashboardUserInfo for it). */
    public void removeUser(String region) { deleteRegionRecords("iDeeDashboardUserInfo", region); }

    /**
     * Deletes the rows of tableName whose region matches. All twelve tables except the four image
     * caches and iDeeRegion have a region column; on the others the delete fails and is only
     * logged.
     */
    public void deleteRegionRecords(String tableName, String region) {
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            db.delete(tableName, "region = ?", new String[]{region});
        } catch (Exception e) {
            Timber.tag("DatabaseHelperDashBoard").i("deleteRecordFromTable" + e);
        }
    }

    /**
     * Counts all rows of the named table, or 0 on failure; the name goes straight into the SQL
     * text.
     */
    public int countRows(String tableName) {
        Cursor cursor = null;
        int rowCount = 0;
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select count(*) from " + tableName, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    rowCount = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return rowCount;
    }

    /**
     * Returns the greatest region value in text order, for example "US" when the rows are "EU" and
     * "US", or "" when there are no users.
     */
    public String getLastRegion() {
        Cursor cursor = null;
        String lastRegion = "";
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            // The rows are sorted ascending and the loop keeps the last one, so the result is the
            // greatest value, not the region inserted most recently.
            cursor = db.rawQuery("select region from iDeeDashboardUserInfo ORDER BY region", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    lastRegion = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return lastRegion;
    }

    /**
     * Returns the stored region for abbr, or an empty Region when abbr is null, nothing matches or
     * the read fails; it never returns null.
     */
    public Region getRegionByAbbr(String abbr) {
        Cursor cursor = null;
        Region region = new Region();
        try {
            Timber.d("Region Data 0: %s", abbr);
            if (abbr != null) {
                SQLiteDatabase db = this.database;
                db.isOpen();
                cursor = db.rawQuery("select * from iDeeRegion WHERE abbr = ?", new String[]{abbr});
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        region = new Region();
                        region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                        region.setName(cursor.getString(cursor.getColumnIndex("name")));
                        // Domains takes the web domain first and the API domain second, the
                        // reverse of the column order in the table.
                        region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")), cursor.getString(cursor.getColumnIndex("api_domain"))));
                        cursor.moveToNext();
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                Timber.d("Region Data 1: %s", region);
            }
            Timber.d("Region Data 2: %s", region);
        } catch (Exception e) {
            Timber.e(e);
        }
        return region;
    }

    /**
     * Same lookup as getRegionByAbbr but by name, returning an empty Region when no row matches.
     */
    public Region getRegionByName(String name) {
        Cursor cursor = null;
        Region region = new Region();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeRegion WHERE name = ?", new String[]{name});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    region = new Region();
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")), cursor.getString(cursor.getColumnIndex("api_domain"))));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return region;
    }

    /**
     * Returns every stored region in row order, or an empty list on failure.
     */
    public ArrayList<Region> getAllRegions() {
        Cursor cursor = null;
        ArrayList<Region> regions = new ArrayList<>();
        try {
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeRegion", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Region region = new Region();
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")), cursor.getString(cursor.getColumnIndex("api_domain"))));
                    region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                    regions.add(region);
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return regions;
    }

    /**
     * Returns the stored regions whose abbr is in abbrList, in database order rather than list
     * order. A null list returns an empty list at once.
     */
    public ArrayList<Region> getRegionsByAbbr(ArrayList<String> abbrList) {
        Cursor cursor = null;
        ArrayList<Region> regions = new ArrayList<>();
        if (abbrList != null) {
            try {
                // One bound placeholder per abbreviation
                StringBuilder abbrBuilder = new StringBuilder();
                abbrBuilder.append("(");
                Iterator<String> iterator = abbrList.iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    abbrBuilder.append("?,");
                }
                // For ["US", "EU"] the builder goes "(?,?," to "(?,?" and then "(?,?)". An empty
                // list leaves only ")" after the deletion, the query fails, and the catch returns
                // the empty list.
                abbrBuilder.deleteCharAt(abbrBuilder.length() - 1);
                abbrBuilder.append(")");
                SQLiteDatabase db = this.database;
                db.isOpen();
                // The bind values come from the same list in the same order, so their count always
                // matches the placeholders.
                cursor = db.rawQuery("select * from iDeeRegion where abbr in " + ((Object) abbrBuilder), abbrList.toArray(new String[0]));
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Region region = new Region();
                        region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                        region.setName(cursor.getString(cursor.getColumnIndex("name")));
                        region.setDomains(new Domains(cursor.getString(cursor.getColumnIndex("web_domain")), cursor.getString(cursor.getColumnIndex("api_domain"))));
                        region.setAbbr(cursor.getString(cursor.getColumnIndex("abbr")));
                        regions.add(region);
                        cursor.moveToNext();
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {}
        }
        return regions;
    }

    /**
     * Collects each user row's primary email followed by its alternate emails, across all regions.
     * An email held in two places appears twice.
     */
    public ArrayList<String> getAllUserEmails() {
        Cursor cursor = null;
        ArrayList<String> emails = new ArrayList<>();
        try {
            Gson gson = new Gson();
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    emails.add(cursor.getString(cursor.getColumnIndex("user_email")));
                    String alternateEmailsJson = cursor.getString(cursor.getColumnIndex("alternate_emails"));
                    // Null, empty and "[]" JSON are skipped without calling Gson; any other text
                    // is parsed as a list of strings, and text that fails to parse stops the whole
                    // read.
                    if (alternateEmailsJson != null && !alternateEmailsJson.isEmpty() && !alternateEmailsJson.equals("[]")) {
                        ArrayList<String> alternateEmails = gson.fromJson(alternateEmailsJson, new TypeToken<ArrayList<String>>() {}.getType());
                        emails.addAll(alternateEmails);
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return emails;
    }

    /**
     * Same as getAllUserEmails, limited to one region's row.
     */
    public ArrayList<String> getUserEmailsByRegion(String region) {
        Cursor cursor = null;
        ArrayList<String> emails = new ArrayList<>();
        try {
            Gson gson = new Gson();
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{region});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    emails.add(cursor.getString(cursor.getColumnIndex("user_email")));
                    String alternateEmailsJson = cursor.getString(cursor.getColumnIndex("alternate_emails"));
                    if (alternateEmailsJson != null && !alternateEmailsJson.isEmpty() && !alternateEmailsJson.equals("[]")) {
                        ArrayList<String> alternateEmails = gson.fromJson(alternateEmailsJson, new TypeToken<ArrayList<String>>() {}.getType());
                        emails.addAll(alternateEmails);
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {}
        return emails;
    }

    /**
     * Returns each distinct SSO token once, comparing without letter case and keeping the first
     * spelling met in query order.
     */
    public ArrayList<String> getAllSsoTokens() {
        Cursor cursor = null;
        // If the query or the repeat removal throws, this empty set is what the method returns.
        Set<String> uniqueTokens = new TreeSet<>();
        try {
            ArrayList<String> tokens = new ArrayList<>();
            SQLiteDatabase db = this.database;
            db.isOpen();
            cursor = db.rawQuery("select token from iDeeSSODetails", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    tokens.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // keepFirstOfEach drops repeats ignoring case; the LinkedHashSet then keeps that order
            // and removes nothing further. Tokens are stored through "" + token, so a null token
            // is the text "null" here.
            uniqueTokens = new LinkedHashSet<>(keepFirstOfEach(tokens, (token1, token2) -> compareTokensNoCase(token1, token2)));
        } catch (Exception e) {
            Timber.tag("DatabaseHelperDashBoard").d("getAllSSOTokenBySourceIdp: catch" + e);
        }
        return new ArrayList<>(uniqueTokens);
    }

    /**
     * Returns 0 only for strings equal ignoring case and 1 otherwise, so it is used only to drop
     * repeats.
     */
    private static int compareTokensNoCase(String token1, String token2) {
        // A null token1 throws, which the caller's catch turns into an empty result.
        return token1.equalsIgnoreCase(token2) ? 0 : 1;
    }

    /**
     * Same as getAllSsoTokens but only for rows whose source_idp equals IdpType.SSO.getValue(),
     * the column insertSsoDetails fills from AppUtils.getState().
     */
    public ArrayList<String> getAllSsoTokensBySourceIdp() {
        Cursor cursor = null;
        Timber.tag("DatabaseHelperDashBoard").i("getAllSSOTokenBySourceIdp");
        Set<String> uniqueTokens = new TreeSet<>();
        try {
            ArrayList<String> tokens = new ArrayList<>();
            SQLiteDatabase db = this.database;
            db.isOpen();
            // The filter value is bound as a parameter, so rows match only on exactly that text.
            cursor = db.rawQuery("select token from iDeeSSODetails WHERE source_idp = ?", new String[]{IdpType.SSO.getValue()});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    tokens.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            uniqueTokens = new LinkedHashSet<>(keepFirstOfEach(tokens, (token1, token2) -> compareTokensIgnoreCase(token1, token2)));
        } catch (Exception e) {
            Timber.e(e);
        }
        return new ArrayList<>(uniqueTokens);
    }

    /**
     * Same test as compareTokensNoCase: 0 for strings equal ignoring case and 1 otherwise, with a
     * null token1 throwing.
     */
    private static int compareTokensIgnoreCase(String token1, String token2) {
        return token1.equalsIgnoreCase(token2) ? 0 : 1;
    }
}
