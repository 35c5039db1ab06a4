// Stand-in of the IntelliJ Platform's StringUtil.
package com.intellij.openapi.util.text;

public final class StringUtil {
    private StringUtil() {}

    public static String escapeXmlEntities(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
