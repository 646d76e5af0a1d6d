-- The app's database: the build runs this through sqlite3 into assets/databases/almera_db,
-- which SQLiteAssetHelper copies on first use.

PRAGMA user_version = 1;   -- DB_VERSION in every model class

CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

------------------------------------------------------------------------------
-- Key/value settings: AppConfigDB, PrepareData (DEALER rows)
------------------------------------------------------------------------------
CREATE TABLE APP_CONFIG (
    ID              INTEGER PRIMARY KEY,      -- rowid alias: setConfig inserts without ID
    SECTION         TEXT    NOT NULL,
    KEY             TEXT    NOT NULL,
    VAL_1           TEXT,
    VAL_2           TEXT,
    JAVA_TIMESTAMP  INTEGER,                  -- Util.getCurrentUnixTimestamp()
    UNIQUE (SECTION, KEY)
);

-- REQUIRED: read with Integer.parseInt on every MainActivity.onStart
INSERT INTO APP_CONFIG (ID, SECTION, KEY, VAL_1, VAL_2, JAVA_TIMESTAMP)
    VALUES (1, 'MODULE_ENABLE',   'MOVIE_18',          '1', NULL, NULL);  -- 18+ module present
INSERT INTO APP_CONFIG (ID, SECTION, KEY, VAL_1, VAL_2, JAVA_TIMESTAMP)
    VALUES (2, 'CONFIG_OVERRIDE', 'SHOW_18_MOVIES',    '0', NULL, NULL);  -- shown once the user turns it on
-- REQUIRED for the feature to work (code only UPDATEs these rows)
INSERT INTO APP_CONFIG (ID, SECTION, KEY, VAL_1, VAL_2, JAVA_TIMESTAMP)
    VALUES (3, 'AUTHENTICATION',  'CREDENTIALS',       NULL, NULL, NULL);
INSERT INTO APP_CONFIG (ID, SECTION, KEY, VAL_1, VAL_2, JAVA_TIMESTAMP)
    VALUES (4, 'VIDEO_PLAYER',    'PLAYER_NO',         '1', NULL, NULL);
INSERT INTO APP_CONFIG (ID, SECTION, KEY, VAL_1, VAL_2, JAVA_TIMESTAMP)
    VALUES (5, 'VIDEO_PLAYER',    'VIDEO_DECODE_MODE', '0', NULL, NULL);
-- Not seeded (upserted by the code): AUTHENTICATION/FLAG, AUTHENTICATION/CREDENTIALS_FB,
-- DEALER/UID_DEALER, DEALER/DEALER_INFO_JSON, and any setConfig() key.

------------------------------------------------------------------------------
-- JSON blobs keyed by KEY_NAME: PrepareData, MenuData, TVChannelDb, PackageDB, ScheduleDB
-- KEY_NAME values used: MOVIE_MENU, CHANNELS_GROUP_<n>, SCHEDULE_DATA, PACKAGE_DATA
------------------------------------------------------------------------------
CREATE TABLE JSON_DATA (
    KEY_NAME                 TEXT    PRIMARY KEY NOT NULL,
    KEY_GROUP                TEXT,              -- 'MAIN_MENU' | 'CHANNELS_GROUP' | NULL
    REF_ID                   INTEGER,           -- CATEGORY_ID of a channel group
    UID                      INTEGER,
    WEIGHT                   INTEGER,           -- bound as String (CAT_WEIGHT); INTEGER affinity keeps ORDER BY numeric
    JSON                     TEXT,
    JSON_TYPE                TEXT,              -- 'JSON_OBJECT' | 'JSON_ARRAY'
    FETCH_DATA_DATE          TEXT,              -- only ever set to NULL
    FETCH_DATA_TIME_UNIX_TS  INTEGER            -- seconds; 900 s freshness window
);

------------------------------------------------------------------------------
-- Channels: PrepareData, TVChannelDb
------------------------------------------------------------------------------
CREATE TABLE TV_CHANNELS (
    CH_ID          INTEGER PRIMARY KEY NOT NULL,  -- read back with getString() as a map key
    CA_ID          INTEGER,
    CH_NAME        TEXT,
    CH_NAME_EN     TEXT,
    CA_NAME        TEXT,
    CA_NAME_EN     TEXT,
    GROUPED        TEXT,
    LOGO_IMG_NAME  TEXT,
    LOGO_IMG_BIN   BLOB,
    IS_NEW_LOGO    INTEGER NOT NULL DEFAULT 1,
    CH_WEIGHT      INTEGER,
    CA_WEIGHT      INTEGER,
    RATE           TEXT,                          -- e.g. '18+'
    IS_FREE        INTEGER,
    IS_UPDATED     INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE CHANNELS_NUMBER (
    CH_ID            INTEGER PRIMARY KEY NOT NULL,
    NO               INTEGER,
    CHANNEL_NAME_TH  TEXT,
    CHANNEL_NAME_EN  TEXT
);
CREATE INDEX IDX_CHANNELS_NUMBER_NO ON CHANNELS_NUMBER (NO);

------------------------------------------------------------------------------
-- User cache: PrepareData, UserData
------------------------------------------------------------------------------
CREATE TABLE USERS (
    UID                 INTEGER PRIMARY KEY NOT NULL,
    LOGIN_NAME          TEXT,
    EMAIL               TEXT,
    MONEY               INTEGER,
    BONUS               INTEGER,
    IS_BANNED           INTEGER,
    FB_USER             INTEGER,
    FB_UID              TEXT,
    FB_LIKE             INTEGER,
    SHOW_18_MENU        INTEGER,
    IS_VIP              INTEGER,
    VALID_DATE_UNIX_TS  INTEGER,   -- Java milliseconds (compared with System.currentTimeMillis())
    VALID_DATE          TEXT,      -- only ever set to NULL
    FETCH_DATA_DATE     TEXT       -- only ever set to NULL
);

------------------------------------------------------------------------------
-- Movies: MovieDB
------------------------------------------------------------------------------
CREATE TABLE MOVIES (
    CAT_ID              INTEGER NOT NULL,
    PAGE_NO             INTEGER NOT NULL,
    JSON_DATA           TEXT,
    FETCH_TIME_UNIX_TS  INTEGER,   -- seconds; 7200 s window
    PRIMARY KEY (CAT_ID, PAGE_NO)
);

CREATE TABLE MOVIES_IMAGE (
    ID                  INTEGER PRIMARY KEY NOT NULL,  -- movie id
    IMG_NAME            TEXT,
    IMG_BIN             BLOB,
    FETCH_TIME_UNIX_TS  INTEGER    -- seconds; 21600 s window
);

CREATE TABLE FAVORITE_MOVIES (
    UID       INTEGER NOT NULL,
    MOVIE_ID  INTEGER NOT NULL,
    RATE      TEXT,
    PRIMARY KEY (UID, MOVIE_ID)
);

CREATE TABLE MOVIES_HISTORY (
    UID        INTEGER NOT NULL,
    MOVIE_ID   INTEGER NOT NULL,
    SERIES_ID  INTEGER NOT NULL DEFAULT 0,   -- 0 for a single movie
    SEEK_TIME  INTEGER,
    PRIMARY KEY (UID, MOVIE_ID, SERIES_ID)
);

------------------------------------------------------------------------------
-- Generic image cache: ImageDB (CATEGORY 'SCHEDULE_IMG', REF_ID = schedule category id)
------------------------------------------------------------------------------
CREATE TABLE IMAGES (
    CATEGORY  TEXT    NOT NULL,
    REF_ID    INTEGER NOT NULL,
    IMG_NAME  TEXT,
    IMG_BIN   BLOB,
    PRIMARY KEY (CATEGORY, REF_ID)
);
