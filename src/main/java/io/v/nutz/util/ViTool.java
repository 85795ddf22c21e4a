package io.v.nutz.util;

import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.URLEncoder;

public class ViTool {

    /**
     * Marks the response as the download of an Excel file of this name.
     */
    public static void excelResponse(HttpServletResponse response, String fileName) throws IOException {
        String name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename=" + name + ";filename*=UTF-8''" + name);
    }
}
