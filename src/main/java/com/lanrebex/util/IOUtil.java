package com.lanrebex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The Class IOUtil.
 */
public class IOUtil {

    /**
     * Report.
     *
     * @param s the message
     */
    public static void report(final String s) {
        // Only prints to standard error; nothing is thrown.
        System.err.println(
            "AN UNEXPECTED ERROR HAS OCCURED IN LANREBEX:\n" +
            s +
            "\nTo report this error, please visit" +
            " https://groups.google.com/forum/#!forum/lanrebex-api"
        );
    }

    /**
     * Delete.
     *
     * @param file the file
     * @return true, if successful
     */
    public static boolean delete(final File file) {
        // Returns false rather than throwing. A non-empty directory is not removed; see
        // deleteFolder.
        return file.delete();
    }

    /**
     * Write.
     *
     * @param file the file
     * @param s the text
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void write(final File file, final String s) throws IOException {
        write(file, s, "UTF-8");
    }

    /**
     * Write.
     *
     * @param file the file
     * @param content the content
     * @param charsetName the charset name
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void write(final File file,
                             final String content,
                             final String charsetName) throws IOException {
        // An unknown or illegal charset name throws an unchecked exception, not IOException.
        Charset charset = Charset.forName(charsetName);
        // Truncates an existing file. PrintWriter swallows write errors, so only opening the file
        // can throw IOException here.
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(fos, charset);
        PrintWriter pw = new PrintWriter(writer);
        // println adds the platform line separator after content. A null content writes the text
        // null.
        pw.println(content);
        // Closing pw also closes writer and fos, so the two later closes do nothing.
        pw.close();
        writer.close();
        fos.close();
    }

    /**
     * Append.
     *
     * @param file the file
     * @param content the content
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void append(final File file, final String content) throws IOException {
        append(file, content, "UTF-8");
    }

    /**
     * Append.
     *
     * @param file the file
     * @param content the content
     * @param charsetName the charset name
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void append(final File file,
                              final String content,
                              final String charsetName) throws IOException {
        Charset charset = Charset.forName(charsetName);
        // true opens the file in append mode. Unlike write, print adds no line separator.
        FileOutputStream fos = new FileOutputStream(file, true);
        OutputStreamWriter writer = new OutputStreamWriter(fos, charset);
        PrintWriter pw = new PrintWriter(writer);
        pw.print(content);
        pw.close();
        writer.close();
        fos.close();
    }

    /**
     * Read.
     *
     * @param file the file
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String read(final File file) throws IOException {
        return readText(file, Charset.forName("UTF-8"));
    }

    /**
     * Read.
     *
     * @param file the file
     * @param charsetName the charset name
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String read(final File file, final String charsetName) throws IOException {
        return readText(file, Charset.forName(charsetName));
    }

    /**
     * Read text.
     *
     * @param file the file
     * @param charset the charset
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static String readText(final File file, final Charset charset) throws IOException {
        int read;
        FileInputStream fis = new FileInputStream(file);
        try {
            // Malformed bytes are replaced, not reported. Closing fis in finally releases the
            // file; the reader holds nothing else.
            Reader in = new BufferedReader(new InputStreamReader(fis, charset));
            StringBuilder sb = new StringBuilder();
            char[] chars = new char[8 * 1024];
            while ((read = in.read(chars, 0, chars.length)) > 0) {
                sb.append(chars, 0, read);
            }
            return sb.toString();
        } finally {
            fis.close();
        }
    }

    /**
     * Write obj.
     *
     * @param f the f
     * @param o the o
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void writeObj(final File f, final Object o) throws IOException {
        // o and everything it references must be Serializable, else NotSerializableException is
        // thrown. The file is overwritten.
        FileOutputStream fileOut = new FileOutputStream(f);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(o);
            out.close();
        } finally {
            fileOut.close();
        }
    }

    /**
     * Read obj.
     *
     * @param f the f
     * @return the object
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException the class not found exception
     */
    public static Object readObj(final File f) throws IOException, ClassNotFoundException {
        FileInputStream fileIn = new FileInputStream(f);
        try {
            return new ObjectInputStream(fileIn).readObject();
        } finally {
            fileIn.close();
        }
    }

    /**
     * Copy.
     *
     * @param is the is
     * @param os the os
     * @return the number of bytes copied
     */
    public static long copy(final InputStream is, final OutputStream os) {

        // Neither stream is closed or flushed. The total is a long so copies past 2 GB do not
        // overflow, and IOException is rethrown unchecked.
        long numBytesRead = 0;
        byte[] buf = new byte[8 * 1024];
        int read;
        try {
            while (-1 != (read = is.read(buf))) {
                os.write(buf, 0, read);
                numBytesRead += read;
            }
        } catch (IOException ioe) {
            throw new RuntimeException(
                "IOUtil.copy; error reading stream; ioe: ", ioe
            );
        }
        return numBytesRead;
    }

    /**
     * Convert InputStream to String.
     *
     * @param inputStream the input stream
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String toString(final InputStream inputStream) throws IOException {
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();
        try {
            // Always decodes as UTF-8, which every Java platform supports, so the
            // UnsupportedEncodingException catch never runs. The given stream is closed.
            Reader r = new InputStreamReader(inputStream, "UTF-8");
            int read;
            try {
                while ((read = r.read(buffer, 0, buffer.length)) >= 0) {
                    sb.append(buffer, 0, read);
                }
            } finally {
                r.close();
                inputStream.close();
            }
        } catch (UnsupportedEncodingException uee) {}
        return sb.toString();
    }

    /**
     * Stack trace to string.
     *
     * @param throwable the throwable
     * @return the string
     */
    public static String stackTraceToString(final Throwable throwable) {
        // Lists frames only, one per line with a trailing newline. The message, exception type and
        // cause are left out.
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ste : throwable.getStackTrace()) {
            sb.append(ste.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Delete folder.
     *
     * @param folder the folder
     */
    public static void deleteFolder(File folder) {
        // listFiles gives null for a non-directory or on an I/O error, leaving only the final
        // delete. Contents go first because a non-empty directory cannot be deleted, and failures
        // are ignored.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }
}
