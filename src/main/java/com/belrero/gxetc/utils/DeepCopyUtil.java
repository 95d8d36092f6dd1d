/*
 * Deep-copies an object by serializing it into an in-memory byte array and reading a new instance
 * back, so every object reachable from it must be Serializable. deepCopy wraps deepCopyOrThrow and
 * turns any failure into a printed stack trace and a null result.
 */
package com.belrero.gxetc.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DeepCopyUtil {

    public static <T> T deepCopyOrThrow(T object) throws IOException, ClassNotFoundException {
        // 写入字节流
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        // 分配内存，写入原始对象，生成新对象
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bis);
        return (T) ois.readObject();
    }

    public static <T> T deepCopy(T object) {
        T copy = null;
        try {
            copy = deepCopyOrThrow(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }
}
