package com.lsy.baselib.crypto.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 替身: 代替 com.lsy.baselib 库中的 FileUtil (该库不在任何公共仓库中).
 * 只有 API 调用的 read4file: 读出整个文件.
 */
public class FileUtil {

    public static byte[] read4file(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
