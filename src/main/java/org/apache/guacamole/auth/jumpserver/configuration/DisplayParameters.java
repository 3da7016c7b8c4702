/*
 * Maps environment variables to Guacamole display parameters for RDP and VNC. Each constant pairs
 * the Guacamole parameter name with a default value. The configuration service asks the
 * environment for a value for each constant and sets the parameter only when that value is not
 * blank. Among the defaults, only ignore-cert (true) and resize-method (display-update) are
 * non-empty.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

/**
 * 显示参数: 常量名即环境变量名, 值为空时不设置该Guacamole参数
 */
public class DisplayParameters {

    public enum RDP {
        JUMPSERVER_RDP_IGNORE_CERT("ignore-cert", "true"),
        JUMPSERVER_RDP_RESIZE_METHOD("resize-method", "display-update"),
        /**
         * color-depth is in both enums; the VNC one applies when the asset protocol is exactly
         * vnc, and the RDP one applies otherwise.
         */
        JUMPSERVER_RDP_COLOR_DEPTH("color-depth", ""),
        JUMPSERVER_RDP_DPI("dpi", ""),
        JUMPSERVER_RDP_SERVER_LAYOUT("server-layout", ""),
        JUMPSERVER_RDP_ENABLE_WALLPAPER("enable-wallpaper", ""),
        JUMPSERVER_RDP_ENABLE_FONT_SMOOTHING("enable-font-smoothing", "");

        private final String parameter;
        private final String defaultValue;

        RDP(String parameter, String defaultValue) {
            this.parameter = parameter;
            this.defaultValue = defaultValue;
        }

        public String getParameter() {
            return parameter;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    public enum VNC {
        JUMPSERVER_VNC_COLOR_DEPTH("color-depth", ""),
        JUMPSERVER_VNC_CURSOR("cursor", ""),
        JUMPSERVER_VNC_ENCODINGS("encodings", "");

        private final String parameter;
        private final String defaultValue;

        VNC(String parameter, String defaultValue) {
            this.parameter = parameter;
            this.defaultValue = defaultValue;
        }

        public String getParameter() {
            return parameter;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }
}
