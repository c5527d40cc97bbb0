package com.garvotix.music;

import com.garvotix.music.core.data.CompanyName;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tj.tcell.music";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tcell";
  public static final int VERSION_CODE = 200090;
  public static final String VERSION_NAME = "2.6.0";

  public static final String GIT_HASH = "40ee684c";
  public static final String BUILD_TIMESTAMP = "2020-07-22 08:23:43";

  public static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";

  public static final String API_URL = "api.music-service.example";
  public static final String API_PROTOCOL = "https";

  public static final CompanyName COMPANY = CompanyName.TCELL;

  public static final String WEBSITE = "music-service.example";

  public static final String APPNAME = "Sample Music";

  public static final Boolean TEST_HE = false;

}
