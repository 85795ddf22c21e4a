/*
 * Sets the Content-Disposition header so the browser saves the response as an attachment and keeps
 * a non-ASCII file name intact.
 */
package io.v.nutz.util;

import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.URLEncoder;

public class ViTool {

    // Excel 下载的文件名，按 UTF-8 编码防止中文乱码
    public static void excelResponse(HttpServletResponse response, String fileName) throws IOException {
        // URLEncoder turns spaces into +, and a browser would show that literally in the file
        // name, so each + is rewritten as %20.
        String name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename=" + name + ";filename*=UTF-8''" + name);
    }
}
