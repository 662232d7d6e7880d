package uni.UNIEB86CE4;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  /**
   * 应用标识
   */
  public static final String APPLICATION_ID = "uni.UNIEB86CE4";
  /**
   * 编译类型
   */
  public static final String BUILD_TYPE = "release";
  /**
   * UTS版本
   */
  public static final String UTSVersion = "37393730413341";
  /**
   * 应用版本名称
   */
  public static final String VERSION_NAME = "4.9.2";
  /**
   * 应用版本编号
   */
  public static final int VERSION_CODE = 492;
  public static final String OAK = "YOUR_OAK";
}
