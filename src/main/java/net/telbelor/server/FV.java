/*
 * Maps file names to the type strings shown in a catalogue, to numeric metadata codes and to
 * extensions, all by looking at the text from the last dot. fileCode chains fileType into
 * typeCode, so a name goes from extension to display type to code, while typeExtension and
 * typeName start from a type string. copyFile copies bytes into a destination whose parent
 * directories it creates first, and the constructor splits one name into name and ext.
 */
package net.telbelor.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Работа с файлами
 */
public class FV {
    public static final String SYMB = "_- .";
    
    // Коды типов для использования в метаданных:
    static final int ITEM = -3;
    static final int REPLY = -2;
    static final int URL = -1;
    static final int LIST = 0;
    static final int DATABASE = 1;
    static final int TEXT = 2;
    static final int HTML = 3;
    static final int ANYFILE = 4;
    
    
    /** Код типа файла для использования в метаданных */
    static int fileCode(String file) {
        // Example: "notes.txt" gives "Text" and then TEXT (2); a name without a dot gives null,
        // which typeCode turns into LIST (0).
        return typeCode(fileType(file));
    }
    
    /** Расширение имени файла от последней точки.            
     */
    static String fileExtension(String file){
        // The result keeps the dot, so "a.b.txt" gives ".txt"; null means there is no dot at all.
        int p = file.lastIndexOf('.');
        if (p<0) return null;
        return file.substring(p);
    }
    
    /** Имя файла до расширения
     */
    static String filePathName(String file){
        int p = file.lastIndexOf('.');
        if (p<0) return null;
        return file.substring(0,p);
    }
    
//  Заменяет расширение файла
    static String changeExtension(String file, String newExtension){
        int p = file.lastIndexOf('.');
        // Without a dot the new extension is simply appended, so "readme" with ".txt" becomes
        // "readme.txt"; newExtension must carry its own dot.
        if (p<0) return file+newExtension;
        return file.substring(0,p)+newExtension;
    }
    
    /** Тип файла для показа в каталоге
     */
    static String fileType(String file) {
        if (file == null) return null;
        int p = file.lastIndexOf('.');
        if (p<0) return null;
        // Matching is exact and case-sensitive, so ".TXT" falls through to "Anyfile", as does any
        // unknown extension.
        String ext = file.substring(p);
        if (ext.equals(".txt")) return "Text";
        if (ext.equals(".html") || ext.equals(".htm")) return "HTML";
        if (ext.equals(".sdb") || ext.equals(".ass") ) return "DB Table";
        return "Anyfile";
    }
    
    /** по типу файла для показа в каталоге определяется его код для использования в метаданных
     */
    static int typeCode(String type) {
        // null and any unrecognised string default to LIST, so this never fails; "Database" is
        // accepted as a synonym for "DB Table".
        if (type == null || "List".equals(type)) return LIST;
        if ("Text".equals(type)) return TEXT;
        if ("HTML".equals(type)) return HTML;
        if ("DB Table".equals(type) || "Database".equals(type)) return DATABASE;
        if ("Anyfile".equals(type)) return ANYFILE;
        if ("URL".equals(type)) return URL;
        if ("Reply".equals(type)) return REPLY;
        if ("Item".equals(type)) return ITEM;
        return LIST;
    }
    
    /** Расширение имени файла по типу для показа в каталоге и созданию файла
     */
    static String typeExtension(String type) {
        // "List" gets an empty extension, while "URL", "Reply", "Item" and unknown strings return
        // null, so callers must check for it.
        if ( type == null || "List".equals(type)) return "";
        if ("Text".equals(type)) return ".txt";
        if ("DB Table".equals(type) || "Database".equals(type)) return ".sdb";
        if ("HTML".equals(type)) return ".html";
        if ("Anyfile".equals(type)) return ".gif";
        return null;
    }
    
    /** Тип файла по коду для использования в метаданных для показа в каталоге
     */
    static String typeName(String type) {
        if ( type == null || "List".equals(type)) return "List";
        if ("Text".equals(type)) return "Text";
        if ("HTML".equals(type)) return "HTML";
        if ("DB Table".equals(type) || "Database".equals(type)) return "DB Table";
        if ("Anyfile".equals(type)) return "Any File";
        if ("URL".equals(type)) return "URL Link";
        if ("Reply".equals(type)) return "Reply";
        if ("Item".equals(type)) return "Item";
        return "List";
    }
    
//  Копирование файла
    public static void copyFile(String source, String dest) throws IOException {
        File src=new File(source);
        File dst=new File(dest);
        File parentDir = dst.getParentFile();
        if (parentDir != null) parentDir.mkdirs();
        FileInputStream in=new FileInputStream(src);
        FileOutputStream out=new FileOutputStream(dst);
        int blocksize = 10000;
        byte[] buffer = new byte[blocksize];
        // read returns -1 at the end of the stream, which ends the loop; each chunk of up to 10000
        // bytes is written with its actual count.
        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) out.write(buffer,0,count);
        in.close();
        out.close();
    };
    
    
    FV(String file) {
      // A quoted name loses its first and last character, so "'a.txt'" gives name "a" and ext
      // ".txt"; with no dot, or a dot as the last character, both stay null.
      if ( file.startsWith("'") ) file = file.substring(1,file.length()-1);
      int p = file.lastIndexOf('.');
      if (p<0 || p == file.length()-1) return;
      name = file.substring(0,p);
      ext = file.substring(p);
    }
    
    String name;
    String ext;
    
}
