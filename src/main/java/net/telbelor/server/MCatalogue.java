package net.telbelor.server;

import java.io.PrintWriter;
import java.util.EmptyStackException;
import java.util.Stack;

import net.telbelor.wdata.HPage;

import sav.outfit.ZParser;

/** Выход дерева каталогов пользователя на страницу.
 */
public class MCatalogue extends ZParser{
    PrintWriter pw;
    String href;// адрес для ссылки
    Stack elementStack = new Stack(); // стек последовательности элементов страницы
    String element; // значение последнего брата, ещё не выведенное на страницу (кандидат в отец)
    boolean numbered = false; // список пронумерованный
    String checkPath; // ключ отмечаемого радиатора или null
    String type; // отношение - тип файла
    String preamble; // текст, вставляемый в начале обрамлением

    public MCatalogue(PrintWriter pw) { this.pw = pw; }
    
//  Выводит дерево каталогов, начиная с с первой позиции text.
//  возвращает первую позицию после распознанной строки.
    public int print(String text, String href) {return print(text, 0, href); }
    public int print(String text, int pos, String href) {return print(text, pos, href, null); }
    public int print(String text, int pos, String href, String checkPath) {
        this.href = href;
        this.checkPath = checkPath;
        parse(text,pos);
        return super.pos;
    }
    
//  Вызывается после считывания имени класса и входа в него на выходе:
    protected void startClass() {
        if (element != null) {
            object();
            elementStack.push(element);
            element = null;
        }
        if (numbered) pw.println("<ol>");
        else pw.println("<ul>");
        if (preamble!=null) {
            pw.println(preamble);
            preamble = null;
        }
    }

//  Вызывается при выходе из класса:
    protected void endClass() {
        try {
        element = (String) elementStack.pop();
        } catch (EmptyStackException exc) {element = null;}
        if (numbered) pw.println("</ol>");
        else pw.println("</ul>");
    }

    
//  Вызывается в позиции после опознанного элемента.
    protected void element(String name) {
        element = name; // файл будет отображаться ссылкой, если
        type = null;// type задан и не List, иначе - без ссылки
    }

//  Вызывается после считывания имени связи и входом после ( на выходе:
    protected void startRelation() {
        DataTree dt = new DataTree(this);
        pos++; // пропускает (
        while (pos < text.length()) {
            pos = dt.parse(text, pos);
            if (dt.name!=null) {
                if (dt.name.equals(dt.attrName)) type = dt.value;
            }
            char ch = text.charAt(pos);
            if (ch !=',') break;
            pos++;// пропускает ,
        }
    }
//  На входе - на позиции после заключающей ): 
    protected void endRelation() {pos++;}

    
//  Вызывается после считывания класса-отношения и классов-объектов (но до связи с отцом).
    protected void object() { // элемент
        if (element==null) return;
        if (href != null) {// ссылка на функцию показа содержимого
            StringBuffer sb = new StringBuffer();
            int size = elementStack.size();
            for (int i=0; i<size; i++) {
                String s = (String) elementStack.get(i);
                sb.append(s).append(":");
            }
            sb.append(element);
            String object = sb.toString();
            pw.println("<li>");
            pw.print("<input type='radio' name='s' value='"+HPage.toHtml(object)+"' title='"+HPage.toHtml(element)+"'");
            if (checkPath!=null && checkPath.equals(object)) pw.print(" checked='checked'");
            pw.println("/>");
            if ( type != null && ! type.equals("List") ) {
                pw.print(HPage.link(href+"&t="+HPage.toQuery(object), element));
                if ("Text".equals(type)) pw.println(" (T)");
                else if ("DB Table".equals(type) || "Database".equals(type)) pw.println(" (D)");
                else if ("HTML".equals(type)) pw.println(" (H)");
                else if ("Reply".equals(type)) pw.println(" (R)");
                else if ("Anyfile".equals(type)) pw.println(" (A)");
                else if ("URL".equals(type)) pw.println(" (U)");
                else if ("Item".equals(type)) pw.println(" (I)");
            } else pw.println(HPage.toHtml(element));
            pw.println("</li>");
        } else pw.println("<li>"+HPage.toHtml(element)+"</li>");
    }

//  считывает дерево данных:
    static class DataTree extends  ZParser {
        DataTree(MCatalogue catalogue){
            this.catalogue = catalogue;
            attrName = "%Type"; // тип файла
        }
        final MCatalogue catalogue;
        String attrName;
        String name;
        String value; // значение/последний брат
        //  Вызывается после считывания имени класса и входа в него на выходе:
        protected void startClass() {
            if (value!=null) {
                name = value;
                value = null;
            }
        }
//  Вызывается при выходе из класса:
        protected void endClass() { }
        
        
//  Вызывается в позиции после опознанного элемента.
        protected void element(String name) {
            value = name;
        }
        
//  Вызывается после считывания имени связи и входом после ( на выходе:
        protected void startRelation() {  }    
//  На входе - на позиции после заключающей ): 
        protected void endRelation() {  }
        
//  Вызывается после считывания класса-отношения и классов-объектов (но до связи с отцом).
        protected void object() { // элемент
        }
        
    }


}
