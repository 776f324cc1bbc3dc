/*
 * Turns a parsed theme report into an HTML list of catalogue themes. Each element name becomes the
 * pending theme, and a relation after it is scanned item by item with DataTree to find its Value.
 * That value is kept only when it names a .sdb or .ass file. object writes each theme as a list
 * item, as a link built from href and the value when both exist, otherwise as escaped text. Nested
 * classes open ol or ul lists, depending on numbered.
 */
package net.telbelor.server;

import java.io.PrintWriter;

import net.telbelor.wdata.HPage;

import sav.outfit.ZParser;

public class TCatalogue extends ZParser
  {
  PrintWriter pw;
  String href;
  String theme;
  String data;
  /**
   * Chooses ordered lists when true and unordered lists when false.
   */
  boolean numbered = true;

  public TCatalogue(PrintWriter pw)
    {
    this.pw = pw;
    }

  public int print(String text, String href)
    {
    return(print(text, 0, href));
    }

  public int print(String text, int pos, String href)
    {
    this.href = href;
    return(parse(text, pos));
    }

  protected void startClass()
    {
    // Writes the pending theme before a nested list opens, so the sublist follows its parent item.
    if(theme != null)
      object();
    if(numbered)
      pw.println("<ol>");
    else
      pw.println("<ul>");
    }

  protected void endClass()
    {
    if(numbered)
      pw.println("</ol>");
    else
      pw.println("</ul>");
    }
  protected void element(String name)
    {
    theme = name;
    // Clears any value from the previous theme so it cannot become this theme's link.
    data = null;
    }
  protected void startRelation()
    {
    DataTree dt = new DataTree(this);

    // text and pos are the parse state inherited from ZParser, and this step moves pos past the
    // relation's opening character.
    pos++;
    while(pos < text.length())
      {
      pos = dt.parse(text, pos);
      if(dt.name != null)
	{
	// An item is used only when its name equals Value, and a quoted value such as 'a.sdb' is
	// stripped to a.sdb before the extension check.
	if(dt.name.equals(dt.attrName))
	  {
	  data = dt.value;
	  if(data.startsWith("'"))
	    data = data.substring(1, data.length() - 1);
	  if(!data.endsWith(".sdb") && !data.endsWith(".ass"))
	    data = null;
	  }
	}
      char ch = text.charAt(pos);
      // Items are separated by commas, and the first other character ends the scan with pos on it
      // for endRelation to skip.
      if(ch != ',')
	break;
      pos++;
      }
    }

  protected void endRelation()
    {
    pos++;
    }
  protected void object()
    {
    if(theme == null)
      return;

    if(href != null && data != null)
      {
      String href1 = new StringBuffer(href).append(HPage.toQuery(data)).toString();
      pw.println(new StringBuffer("<li>").append(HPage.link(href1, theme)).append("</li>").toString());
      }
    else
      pw.println(new StringBuffer("<li>").append(HPage.toHtml(theme)).append("</li>").toString());
    }

/**
 * Parses one relation item: element stores each name in value, and startClass moves it into name,
 * so name holds the name before a class and value the name after it.
 */
static class DataTree extends ZParser
  {
  String attrName;
  String name;
  String value;
  final TCatalogue owner;

  DataTree(TCatalogue catalogue)
    {
    owner = catalogue;
    attrName = "Value";
    }
  protected void startClass()
    {
    if(value != null)
      {
      name = value;
      value = null;
      }
    }
  protected void endClass()
    {
    }
  protected void element(String name)
    {
    value = name;
    }
  protected void startRelation()
    {
    }
  protected void endRelation()
    {
    }
  protected void object()
    {
    }
  }
  }
