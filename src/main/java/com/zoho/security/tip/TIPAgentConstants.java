/*
 * Holds the shared names, file extensions, directory paths, request paths and byte sizes used by
 * the TIP agent. Two storage directories are defined: the first-generation one, which
 * TIPOldDirectoryCleanUpTask deletes, and the V2 one, which TIPAgent's production wiring uses as
 * its store.
 */
package com.zoho.security.tip;

import com.zoho.security.agent.config.WAFStoreConstant;
import com.zoho.security.util.FileUtil;

import java.io.File;

@SuppressWarnings({"squid:S109"})
public class TIPAgentConstants {

    public static final String BIN_FILE_EXTENSION = ".bin";

    public static final String ZIP_FILE_EXTENSION = ".zip";

    public static final String MD5_EXTENSION = ".md5";

    public static final String IOC_EXTENSION = ".ioc";


    public static final String TIP_AGENT_ZIP = "tip_data.zip";

    public static final String TEMP_ZIP = "temp.zip";

    public static final String TEMP_BIN = "temp.bin";

    public static final String TEMP = "temp";

    public static final String CHECKSUM_EXTENSION = ".sha256";

    public static final String UNDERSCORE = "_";

    public static final String VERSION_1 = "1";

    public static final String VERSION_2 = "2";

    public static final String TIP_AGENT_FOLDER_NAME = "TIPAgent_Files";

    // Ends with a file separator, so a file name can be appended directly, as TIP_AGENT_TEMP_FILE
    // does.
    public static final String TIP_AGENT_DEFAULT_DIRECTORY_PATH = FileUtil.getUserHomeDir() + WAFStoreConstant.REMOTE_CONFIG_DIR + TIP_AGENT_FOLDER_NAME + File.separator;

    public static final String TIP_AGENT_TEMP_FILE = TIP_AGENT_DEFAULT_DIRECTORY_PATH + TEMP_BIN;

    public static final String APPSENSE_LOCAL_DOMAIN = "http://local-tip.example";

    // The value of indicatorType comes right after this path; the "&"-prefixed parameters below
    // are appended after it.
    public static final String FILE_DOWNLOADER_PATH = "/tipAgent/downloadIndicator?indicatorType=";

    // Together with CONFIDENCE_SCORE_BYTE_SIZE, gives the width in bytes of the type and
    // confidence fields.
    public static final int TYPE_BYTE_SIZE = 1;

    public static final int CONFIDENCE_SCORE_BYTE_SIZE = 1;

    public static final String TIP_AGENT_BUCKET_NAME = "tip-agent-files";

    public static final String TIP_AGENT_DELIVERY_POINT_NAME = "tip-agent-files-dp";

    public static final String TIP_AGENT_ORIGIN_VIEW_NAME = "tip-agent-files-ov";

    public static final String VERSION_PARAM = "&version=";

    public static final String TIP_AGENT_V2_FOLDER_NAME = "TIPv2Agent_Files";

    // Built the same way as the first-generation path but with its own folder, so deleting the old
    // folder leaves this one untouched.
    public static final String TIP_AGENT_V2_DEFAULT_DIRECTORY_PATH = FileUtil.getUserHomeDir() + WAFStoreConstant.REMOTE_CONFIG_DIR + TIP_AGENT_V2_FOLDER_NAME + File.separator;

    public static final String TYPE_PARAM = "&type=";

    public static final String CHECKSUM_PARAM = "&checksum=";

    // Has the same shape as the dev path below; only the request path differs.
    public static final String FILE_DOWNLOADER_PATH_V2 = "/agent/tip/fetch?threatcategory=";

    public static final String DEV_FILE_DOWNLOADER_PATH_V2 = "/agent/tip/dev/fetch?threatcategory=";

    /**
     * System property that, when set to {@code true}, puts the TIP download port in dev mode.
     */
    public static final String TIP_AGENT_DEV_SYS_PROPERTY = "zsec.tip.agent.dev";

}
