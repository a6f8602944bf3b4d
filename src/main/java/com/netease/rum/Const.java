/*
 * Holds constants shared across the SDK: the version string, handler codes, network timeouts and
 * method names, status codes, request parameter keys, device metric keys, lifecycle codes and
 * action names, and the upload and config endpoints. Only the URL class has mutable state. Its two
 * public static strings start at the inland release endpoints, and setURL switches both together
 * for a region. The other nested classes are inner classes that hold only compile-time constants,
 * so only their static fields are meant to be read. BaseConst and ModuleStatus are empty.
 */
package com.netease.rum;

public class Const {

	/** SDK版本号 */
	public static final String VERSION = "1.6.0";

	/**
	 * Integer codes for handling steps; every value is distinct, so a switch over them selects
	 * exactly one branch.
	 */
	public class HandlerWhat {

		public static final int handleCommonModule = 1;
		public static final int handleOnFreshEpiData = 2;
		public static final int handleOnUploadDir = 3;
		public static final int handleConfig = 7;
		public static final int handleUploadAllZip = 8;
	}

	public class Net {
		/**
		 * The three timeouts are in milliseconds (5 s); PINGINTERVAL and KEEPALIVE_TIMEOUT below
		 * are in seconds.
		 */
		public static final long CONNECT_TIMEOUT_TIME = 5 * 1000;
		public static final long READ_TIMEOUT_TIME = 5 * 1000;
		public static final long WRITE_TIMEOUT_TIME = 5 * 1000;
		public static final long PINGINTERVAL = 30;
		public static final long KEEPALIVE_TIMEOUT = 30;

		/**
		 * -1 is a sentinel request code that lies outside the range of HTTP status codes (100 to
		 * 599).
		 */
		public static final int REQUEST_CODE_ERROR = -1;

		public static final String METHOD_GET = "GET";
		public static final String METHOD_POST = "POST";
	}

	/**
	 * SUCCESS is 0 and INIT is positive, while both FAIL and UNKNOWN are negative, so a sign check
	 * separates the failure states from the others.
	 */
	public class CommonStatus {

        public static final int FAIL = -1;
        public static final int SUCCESS = 0;
        public static final int INIT = 1;
        public static final int UNKNOWN = -2;
    }

    public class BaseConst {

	}

	public class ModuleStatus {

	}


    /**
     * Each value is the lower-case snake_case form of its constant name; Rum passes TRANSID as the
     * key when it hands the transaction id to the native layer.
     */
    public class ParamKey {
        public static final String APP_KEY = "app_key";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_ID = "server_id";
        public static final String USERNAME = "username";
        public static final String UID = "uid";
        public static final String TRANSID = "transid";
        public static final String ENVIRONMENT = "environment";
        public static final String PROJECT = "project";
        public static final String SERVER_V = "server_v";
        public static final String URS = "urs";
        public static final String EMULATOR_DETECTOR_KEY = "emulator_detector_key";
        public static final String RESOURCE_VERSION = "resource_version";
        public static final String ENGINE_VERSION = "engine_version";
    }


    /**
     * Keys under which device metrics are stored, each spelled in lower-case snake_case.
     */
    public class DeviceInfo {

        public static final String PSS_MEMORY = "pss_memory";
        public static final String SWAP_MEMORY = "swap_memory";
        public static final String NATIVEPSS_MEMORYDETAIL = "nativepss_memorydetail";
        public static final String DALVIK_MEMORYDETAIL = "dalvik_memorydetail";
        public static final String VSS_MEMORY = "vss_memory";
        public static final String IS_LOW_MEM = "is_low_mem";
        public static final String BATTERY_LEVEL_INFO = "battery_level_info";
        public static final String APP_CPU_USAGE = "app_cpu_usage";
        public static final String ROM_REMAIN = "rom_remain";
        public static final String EX_SIZE = "ex_size";//总大小
        public static final String EX_AVL_SIZE = "ex_avl_size";//可用大小
        public static final String CPU_TEMPERATURE = "cpu_temperature";
        public static final String NET_TYPE = "net_type";
        public static final String RECV_NETWORK = "recv_network";
        public static final String SEND_NETWORK = "send_network";
    }


    public class UnKnownCrashModel {

        public static final String ERROR_TYPE = "error_type";
        public static final String TIME = "time";

    }

    /**
     * Lifecycle event codes run 1 to 4 in the order create, start, stop, destroy, so an ordered
     * comparison tracks how far an activity has progressed.
     */
    public class ApplicationLifecycleModule {
        //activity生命周期 类型
        public static final int ACTIVITY_LIFE_CREATE = 1;
        public static final int ACTIVITY_LIFE_START = 2;
        public static final int ACTIVITY_LIFE_STOP = 3;
        public static final int ACTIVITY_LIFE_DESTROY = 4;
        //模块名
        public static final String MODULE_NAME = "applicationLifecycle";

        public static final String ACTION_IS_REGISTER = "is_register";
        public static final String ACTION_START_LISTEN = "start_listen";
        public static final String ACTION_REGISTER_SYSTEM = "register_system";
        public static final String ACTION_APP_FOREGROUND = "app_foreground";
        public static final String ACTION_LIFE_MODEL = "life_model";
        public static final String TAG_LIFE_MODEL_INT = "life_model_int";
        public static final String TAG_LIFE_ACT_STR = "life_act";
        public static final String TAG_FOREGROUND_BOOL = "foreground";
    }


	/**
	 * A static nested class, so its fields can be reassigned at runtime, unlike the constants in
	 * the inner classes above.
	 */
	public static class URL {
		/**
		 * Because isDebug is false, each ternary below resolves to a RELEASE_ constant.
		 */
		private static final boolean isDebug = false;

		//release
		private static final String RELEASE_OVERSEA_UPLOAD_URL = "https://oversea.apm.example/gpm/upload";
		private static final String RELEASE_INLAND_UPLOAD_URL = "https://inland.apm.example/gpm/upload";
		private static final String RELEASE_OVERSEA_CONFIG_URL = "https://oversea.apm.example/gpm/config";
		private static final String RELEASE_INLAND_CONFIG_URL = "https://inland.apm.example/gpm/config";
		//debug
		private static final String DEBUG_UPLOAD_URL = "https://inland.apm.example/gpm/upload";
		private static final String DEBUG_CONFIG_URL = "https://inland.apm.example/gpm/config";


		/**
		 * Before setURL runs, both fields point at the inland release endpoints.
		 */
		public static String UPLOAD_URL = isDebug ?  DEBUG_UPLOAD_URL: RELEASE_INLAND_UPLOAD_URL;
		public static String CONFIG_URL = isDebug ? DEBUG_CONFIG_URL : RELEASE_INLAND_CONFIG_URL;

        /**
         * true selects the oversea pair and false the inland pair; both fields are assigned
         * together, so upload and config always target the same region.
         */
        public static void setURL(boolean isOverSea) {
			if (isOverSea) {
                UPLOAD_URL = isDebug ? DEBUG_UPLOAD_URL : RELEASE_OVERSEA_UPLOAD_URL;
                CONFIG_URL = isDebug ? DEBUG_CONFIG_URL : RELEASE_OVERSEA_CONFIG_URL;
			} else {
                UPLOAD_URL = isDebug ? DEBUG_UPLOAD_URL : RELEASE_INLAND_UPLOAD_URL;
                CONFIG_URL = isDebug ? DEBUG_CONFIG_URL : RELEASE_INLAND_CONFIG_URL;
			}
		}

	}

}
