/*
 * Renders a tree of Node objects as nested HTML lists, either inside a form with a radio button
 * per node and Add, Rename and Delete buttons, or as plain items. Both walks go depth-first,
 * writing each child and then its subtree in a nested ul. A child whose user object is a Node can
 * link to href followed by that Node's URL-encoded text.
 */
package net.telbelor.wdata;

import java.io.PrintWriter;
import java.util.Enumeration;

import sav.outfit.Node;

public class HTree {

 /**
  * Form method, shared by every instance.
  */
 static String method="post";
 PrintWriter pw;
 /**
  * Name of the radio group, so the submitted value is the chosen node's defn.
  */
 String cname="c";

 /**
  * Name and value pairs written as hidden inputs; only the value is escaped.
  */
 String[][] params;

 public HTree(PrintWriter pw) {
  this.pw=pw;
 }

 public void setParams(String[][] params) {
  this.params=params;
 }

 public String[][] getParams() {
  return params;
 }

 public void printForm(Node root,String action,String href) {
  pw.println(new StringBuffer("<form action='").append(action).append("' method='").append(method).append("'>").toString());

  int length=0;
  if (params!=null) length=params.length;

  for (int i=0;i<length;i++)
  {
   pw.println(new StringBuffer("<input type='hidden' name='").append(params[i][0]).append("' value='").append(HPage.toHtml(params[i][1])).append("'/>").toString());
  }

  printForm1(root,href);
  // The three submit buttons share the name p, so the request says which action was pressed.
  pw.println("<input type='submit' name='p' value='Add'/>");
  pw.println("<input type='submit' name='p' value='Rename'/>");
  pw.println("<input type='submit' name='p' value='Delete'/>");

  pw.println("</form>");
 }

 /**
  * Prints nothing for a leaf. The user object is cast to Node, so it must be a Node or null; with
  * a null href or user object, the name is written as plain escaped text.
  */
 void printForm1(Node node,String href) {
  int count=node.getChildCount();
  if (count==0) return;
  pw.println("<ul>");
  Enumeration children=node.children();
  while (children.hasMoreElements()) {
   Node child=(Node)children.nextElement();

   String defn=child.defn();
   String name=child.toString();
   String href1=null;
   if (href!=null) {
    Node rel=(Node)child.getUserObject();
    if (rel!=null) href1=rel.toString();
    if (href1!=null) href1=new StringBuffer(href).append(HPage.toQuery(href1)).toString();
   }

   pw.print(new StringBuffer("<li><input type='radio' name='").append(cname).append("' value='").append(HPage.toHtml(defn)).append("' title='").append(HPage.toHtml(name)).append("'/>").toString());
   if (href1==null) pw.print(HPage.toHtml(name));
   else pw.print(HPage.link(href1,name));
   pw.println("</li>");
   printForm1(child,href);
  }
  pw.println("</ul>");


 }

 /**
  * Like printForm1 but without radio buttons. When the user object is null, href is used
  * unchanged, so an href ending in '=' gets the node's encoded name appended by link.
  */
 void print(Node node,String href) {
  int count=node.getChildCount();
  if (count==0) return;
  pw.println("<ul>");
  Enumeration children=node.children();
  while (children.hasMoreElements()) {
   Node child=(Node)children.nextElement();
   String name=child.toString();
   if (href==null) pw.println(new StringBuffer("<li>").append(HPage.toHtml(name)).append("</li>").toString());
   else {
    Node rel=(Node)child.getUserObject();
    String href1=href;
    if (rel!=null) href1=new StringBuffer(href).append(HPage.toQuery(rel.toString())).toString();
    pw.println(new StringBuffer("<li>").append(HPage.link(href1,name)).append("</li>").toString());
   }
   print(child,href);
  }
  pw.println("</ul>");
 }

}
