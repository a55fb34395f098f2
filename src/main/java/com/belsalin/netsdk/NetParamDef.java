/*
 * Holds the constant values of a device network protocol: negative error codes with zero for
 * success, frame and data type bytes, header and buffer sizes, file-head markers, command codes,
 * media format codes, and two enums for device kinds and pan-tilt-zoom actions. It keeps no state;
 * the only values set at run time are the code and name each PTZAction member stores.
 */
package com.belsalin.netsdk;

public class NetParamDef {
    /**
     * Zero is the only success code; every failure below is negative, and the numbering has gaps
     * (none between -7 and -10, for example), so a code cannot be used as an array index.
     */
    public final static short ERROR_SUCCESS = 0 ;
    public final static short ERROR_WRONG_NAMEORPSW =  -1;//用户名或者密码不匹配
    public final static short ERROR_PERMISSION_DENIED = -2 ;
    public final static short ERROR_NOT_INIT = -3; //未初始化
    public final static short ERROR_WRONG_CHANNEL = -4; //通道错误或通道未启用
    public final static short ERROR_OVER_MAXLINK = -5; //如果该SDK版本最多支持的设备连接数已满，将返回此错误码
    public final static short ERROR_VERSION_NOT_MATCHED = -6 ;//此用户与设备的版本不匹配（过低或过高）
    public final static short ERROR_CONNECT_FAILED = -7; //连接失败
    public final static short ERROR_RECV_TIMEOUT = -10; //发送或接收超时
    public final static short ERROR_NO_PERMISSION = -13; //此用户没有此权限使用该功能，请重新设置权限参数或更换权限大的用户进行
    public final static short ERROR_WRONG_PARAMETER = -17; // 传递的参数错误
    public final static short ERROR_WRONG_CHANNELSTATE = -18; //通道状态错误，可能有的通道未启用，有的通道被占用,也可能是通道不支持
    public final static short ERROR_NOT_SUPPORT = -23; //协议不支持
    /**
     * -105 is listed before -55 and -56, so declaration order does not follow the values.
     */
    public final static short ERROR_USER_IS_FULL = -105; //用户数已达上限
    public final static short ERROR_IP_NOT_MATCH = -55; //表明IP地址不和规则
    public final static short ERROR_MAC_NOT_MATCH = -56; //表明MAC地址不合法
    //P2P模式错误
    public final static short ERROR_VVEYE_DISCONNECT_SERVER = -110; //表明客户端与P2P服务器断开连接
    public final static short ERROR_VVEYE_INVALID_SERVERKEY = -111; //生成的ServerKey无效
    public final static short ERROR_VVEYE_ADDPORTV3 = -112; //Addport
    public final static short ERROR_VVEYE_CONNECT_FAILED = -113; //P2P连接失败

    public final static short ERROR_VVEYE_PORT_NOT_EXIST = -114; //Port不存在
    public final static short ERROR_VVEYE_P2P_FAILED = -115; //P2P命令执行失败
    public final static short ERROR_VVEYE_P2P_INTERRUPT = -116; //P2P通道建立中途时被强制断裂
    public final static short ERROR_VVEYE_OTHERSIDE_OFFLINE = -117; //对方设备离线
    public final static short ERROR_VVEYE_PASSWORD_WRONG = -118; //密码不正确，建立P2P通道时用于检测密码正确性
    //码流数据帧类型
    public static final  byte SMS_FRAME_TYPE_BP              = 0;
    public static final  byte SMS_FRAME_TYPE_I               = 1;

    /*****************************************************************************
     *  HBSMS网络协议相关常量
     *****************************************************************************/
    //网络协议数据头 数据类型
    static final byte SMS_DATATYPE_REAL_XML           = 9; //实时数据包
    static final byte SMS_DATATYPE_PTZ_CMD           = 12; //云台控制包
    static final byte SMS_DATATYPE_MEDIA_DATA        = 13; //媒体数据包

    //媒体帧类型
    static final byte SMS_FRAME_TYPE_HEAD          = 2; //网络录像头之前的一些配置信息
    static final byte SMS_FRAME_TYPE_SPECIAL       = 3; //备份回放传输片尾补全内容/回放备份结束
    public static final byte SMS_FRAME_TYPE_AUDIO       = 4; //语音对讲帧类型

    //回放媒体数据类型
    static final byte SMS_DATA_TYPE_VOD_INFO      = 17;
    static final byte SMS_DATA_TYPE_VOD_DATA      = 18;

    /**
     * 28 bytes; sendFrameData subtracts this from a frame's length when copying the frame to its
     * file.
     */
    public static final int SMS_CMD_HEAD_LENGTH  = 28;

    /**
     * 8192 bytes, equal to the default receive buffer length in BaseNetControl.
     */
    public static final int SMS_CMD_DATA_LENGTH_MAX  = 8*1024;

    static final int CMD_HEAD_FLAG = 1381385299;
    static final short CMD_HEAD_LENGTH = 16;

    /**
     * Each marker string below is shorter than this 64-byte length: 15, 9 and 13 characters.
     */
    static final int FILEHEAD_LENGTH = 64;
    static final String FILEHEAD_STREAMMEDIA = "HBGKSTREAMMEDIA";
    static final String FILEHEAD_STREAMV20 = "HBGK7000T";
    static final String FILEHEAD_STREAMV30 = "HBGKSTREAMV30";

    //网络协议数据头 命令类型
    static final  short CMD_LOGIN                     = 0; //用户登录
    static final  short CMD_LOGOUT                    = 1; //用户注销
    static final  short CMD_REALPLAY                  = 2; //开始预览
    static final  short CMD_REALPLAY_STOP             = 3; //停止预览
    static final  short CMD_VOICE_START               = 27; //Android即HB SDK开始广播语音
    static final  short CMD_VOICE_STOP                = 28 ;//Android即HB SDK结束广播语音
    static final  short CMD_GET_MD5CODE               = 64 ;//获取验证码
    static final  short CMD_REFRESH_FLASH           = 65 ;//强制刷新主页面
    static final  short CMD_QUERY_RECORDFILE          = 69 ;//录像查询 (0X45)
    static final  short CMD_PLAYBACK_START            = 74 ;//开始回放
    static final  short CMD_PLAYBACK_CONTROL          = 76 ;//回放控制命令，快进、单帧播放、停止
    static final  short CMD_PLAYBACK_STOP             = 79 ;//回放停止
    static final  short CMD_BACKUP_REQUEST            = 81 ;//备份请求
    static final  short CMD_BACKUP_OK                 = 83 ;//备份能进行了
    static final  short CMD_BACKUP_FAIL               = 85 ;//备份此分段时出错
    static final  short CMD_VOD_START                 = 86 ;//用户点播回复
    static final  short CMD_VOD_SENDDATA              = 87 ;//用户发送xml
    static final  short CMD_BACKUP_FILEHEAD           = 90 ;//数据头
    static final  short CMD_VOD_STOP                  = 89 ;//停止点播
    static final  short CMD_BACKUP_END                = 92 ;//此分段数据备份完成
    static final  short CMD_GET_HOST_SUPPORT_FUNC     = 93 ;//获取该主机的支持功能
    static final  short CMD_GET_DEVTYPE               = 113 ;//获取主机类型
    static final  short CMD_STREAM_TYPE               = 192 ;//码流诊断
    static final  short CMD_SHAKEHAND                 = 255 ;
    static final  short CMD_GET_DEVCFG_EX           = 198 ;
    static final  short CMD_SET_DEVCFG_EX           = 199 ;
    static final  short CMD_GET_CHANNELCFG_EX       = 210 ;
    static final  short CMD_SET_CHANNELCFG_EX       = 211 ;
    static final  short CMD_GET_VIDEOPARAM_EX       = 212 ;
    static final  short CMD_SET_VIDEOPARAM_EX       = 213 ;

    static final  short CMD_GET_IPC_WORKPARAM       = 176 ;
    static final  short CMD_SET_IPC_WORKPARAM       = 177 ;

    static final  short CMD_MAKE_KETFRAME           = 6 ;//强制关键帧
    static final  short CMD_PTZ_CONTROL             = 7 ;//云台控制

    /**
     * Get and set commands come in pairs where the set code is the get code plus one, as 38 and 39
     * here or 210 and 211 above.
     */
    static final  short CMD_GET_DEVCFG                = 38 ; //获取设备配置
    static final  short CMD_SET_DEVCFG                = 39; //设置设备配置
    static final  short CMD_GET_NETCFG                = 40; //获取网络配置
    static final  short CMD_GET_CHANNELCFG            = 42; //获取通道参数
    static final  short CMD_SET_CHANNELCFG            = 43; //设置通道参数
    static final  short CMD_GET_VIDEOPARAM            = 44; //获取码流参数
    static final  short CMD_SET_VIDEOPARAM            = 45; //设置码流级参数信息
    static final  short CMD_GET_USERCFG               = 56 ; //获取用户权限参数
    static final  short CMD_SET_USERCFG               = 57; //修改用户权限参数
    static final  short CMD_SET_VOICEENCODE           = 222 ; //设置语音对讲编码格式
    static final  short CMD_GET_ZEROCHAN_CFG        = 168 ;
    static final  short CMD_SET_ZEROCHAN_CFG        = 169 ;
    static final  short CMD_GET_ZEROCHAN_CFG_EX        = 261 ;
    static final  short CMD_SET_ZEROCHAN_CFG_EX        = 262 ;

    /**************************网络库特有的大类型数据********************************/
    public static final byte DATA_TYPE_DIRECTAV_STATION = 0xF;
    public static final  byte DATA_TYPE_DIRECTAV_FRAME = 0x10;

    // 音视频格式标识（四字符码，小端）
    public static final int PLAY_VIDEO_FORMAT_H264 = 0x34363248;
    public static final int PLAY_VIDEO_FORMAT_H265 = 0x35363248;
    public static final int PLAY_AUDIO_FORMAT_MP3    = 0x2033504D;
    public static final int PLAY_AUDIO_FORMAT_AAC    = 0x20434141;
    /**
     * The two G.711 codes likewise differ only in their highest byte, 0x41 against 0x55.
     */
    public static final int PLAY_AUDIO_FORMAT_G711_ALAW    = 0x41313137;
    public static final int PLAY_AUDIO_FORMAT_G711_ULAW    = 0x55313137;
    public static final int PLAY_AUDIO_FORMAT_G722_BELSALIN = 0x48323237;
    
    /**
     * Declaration order fixes ordinal(), from 0 for unknown to 3 for IPC.
     */
    public enum DeviceType {
        DEV_TYPE_UNKNOWN     ,
        DEV_TYPE_DVR         ,
        DEV_TYPE_NVR         ,
        DEV_TYPE_IPC
    } ;

    /**
     * Each action pairs a numeric control code with a text name; the codes run without gaps from
     * 0x1000c to 0x1001a, with ALL_STOP at 0x10028.
     */
    public static enum PTZAction {

        /**
         * 0x1000c 向上
         */
        TURN_UP(0x1000c, "Up"),

        /**
         * 0x1000d 向下
         */
        TURN_DOWN(0x1000d, "Down"),

        /**
         * 0x1000e 向左
         */
        TURN_LEFT(0x1000e, "Left"),

        /**
         * 0x1000f 向右
         */
        TURN_RIGHT(0x1000f, "Right"),

        /**
         * 0x10010 左上
         */
        TURN_LEFT_UP(0x10010, "LeftUp"),

        /**
         * 0x10011 左下
         */
        TURN_LEFT_DOWN(0x10011, "LeftDown"),

        /**
         * 0x10012 右上
         */
        TURN_RIGHR_UP(0x10012, "RightUp"),

        /**
         * 0x10013 右下
         */
        TURN_RIGHR_DOWN(0x10013, "RightDown"),

        /**
         * 0x10014 焦距-
         */
        FOCUS_NEAR(0x10014, "Focus_Dec"),

        /**
         * 0x10015 焦距+
         */
        FOCUS_FAR(0x10015, "Focus_Add"),
        /**
         * Shares code 0x10012 and name RightUp with TURN_RIGHR_UP, as the next constant does with
         * TURN_RIGHR_DOWN, so either spelling yields the same command.
         */
        TURN_RIGHT_UP(0x10012, "RightUp"),
        TURN_RIGHT_DOWN(0x10013, "RightDown"),
        ZOOM_IN(0x10016, "Zoom_Add"),
        ZOOM_OUT(0x10017, "Zoom_Dec"),
        IRIS_OPEN(0x10018, "Iris_Add"),
        IRIS_CLOSE(0x10019, "Iris_Dec"),
        PAN_AUTO(0x1001a, "Auto"),
        /**
         * 0x10028 全停
         */
        ALL_STOP(0x10028, "UpStop");

        /**
         * Stores the code and name once; getValue and getAction only read them back.
         */
        private PTZAction(int value, String action) {
            this._value = value;
            this._action = action;
        }

        private int _value;
        private String _action;

        public int getValue() {
            return _value;
        }

        public String getAction() {
            return _action;
        }
    }
}
