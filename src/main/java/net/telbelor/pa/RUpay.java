/*
 * Handles RUpay callbacks selected by the rupay_action parameter. "add" records a new order in the
 * payment base, "update" checks an MD5 signature and changes a stored order's status, and
 * "success" does nothing. execute opens a Session for every non-null action and dispatches. In its
 * finally block it closes the base and reports session errors with the last script. Status
 * STATUS[3] leads to mailConfirm, while STATUS[9] resets the Role of the order's user in the
 * account base and then calls mailDenial.
 */
package net.telbelor.pa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.server.Pay;
import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;

import sav.z.Name;
import sav.z.Session;

/**
 * Answers requests from RUpay about payments.
 */

public class RUpay extends Pay
{
// Constructor

public RUpay() throws IOException {}

/**
 * Called from RUpayServlet.init; it sets the inherited prices for this handler.
 */
static void init() 
{ in_price = 2f;
  fs_price = 5f;
  db_price = 10f;
}

// Instance methods

/**
 * Reads the action (add, update, success) sent by RUpay in parameter rupay_action.
 */
void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException
{
  this.req = req;
  this.res = res;
  pw = res.getWriter();
  act = req.getParameter("rupay_action");
}

void execute(HttpServletRequest req, HttpServletResponse res) throws IOException
{ getParameters(req, res);
  // Without rupay_action, no session is opened and nothing is written.
  if(act == null) return;
  ss = new Session(SC.rootPath); 
  hp = new HPage(pw);
  try
  { if(act.equals("add"))
    { ss.modifyBase(payment);
      add();
    }
    else if(act.equals("update"))
    { ss.modifyBase(payment);
      update();
    }
    else if(act.equals("success"))
    { ss.modifyBase(payment);
      success();
    }
  }
  catch(Exception e)
  { SC.error(req.getQueryString(), e);
    SC.wmail();
    if(SC.debug >= 1)
    { hp.println(e.toString() + "<br/>");
    }
    return;
  }
  finally
  { ss.closeBase();
    sav.z.Error[] errors = ss.errors();
    ss.clearWarnings();
    if(errors.length > 0)
    { SC.warn(HPage.message(script, errors, false));
      SC.wmail();
    }
    hp.close();
  }
}

void add() throws IOException
{ 
  // add takes every order field from the request and stamps the current time as the order date.
  String seller_id1 = req.getParameter("rupay_site_id");
  order = req.getParameter("rupay_order_id");
  service = req.getParameter("rupay_name_service");
  bill = req.getParameter("rupay_id");
  sum = req.getParameter("rupay_sum");
  customer = req.getParameter("rupay_user");
  email = req.getParameter("rupay_email");
  Date d = new Date();
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  String date = sdf.format(d);
  req.getParameter("rupay_hash");
  String rhost = req.getParameter("user_field_rhost");
  in = req.getParameter("user_field_in");
  status = Pay.STATUS[2];
  String paysite1 = req.getRemoteAddr();
  String sdata = seller_id1+"::"+order+"::"+service+"::"+bill+"::"+sum + "::" + customer+"::"+email + "::" + date + "::"+status;
  sdata += "::"+rhost+"::"+in; 
  if(!paysite1.equals(paysite))
  { if(paysite == null)
    { SC.warn("Pay site '" + paysite1 + "' is missing in web.xml");
      paysite = paysite1;
    }
    else SC.warn("Pay site '" + paysite1 + "' is not '" + paysite + "' for "+HPage.NL + sdata);
    SC.wmail();
  }
  if(seller_id == null)
  { SC.warn("Seller id '" + seller_id1 + "' is missing in web.xml");
    SC.wmail();
    seller_id = seller_id1;
  }
  // Here a seller id mismatch is an error and stops processing, unlike the PayPal handler where it
  // only warns.
  if(!seller_id1.equals(seller_id))
  { SC.error("Seller id '" + seller_id1 + "' is not '" + seller_id + "' for "+HPage.NL + sdata); 
    SC.wmail();
    return;
  }
  if(order == null) 
  { SC.error("Undefined order '" + order + "' for "+HPage.NL + sdata);
    SC.wmail();
    return;
  }
  // An order that is already present means a repeated add and is rejected before any row is
  // written.
  if(ss.base().has("Order", Name.toQuote(order))) 
  { SC.error("Repeated 'add' request for "+HPage.NL + sdata);
    SC.wmail();
    return;
  }
  String rhead = "Order;Service;Bill;Sum;Customer;Email;Date;RHost;In;Status";
  String rline = Name.toQuote(order) + ";" + Name.toQuote(service) + ";" + Name.toQuote(bill) + ";" + Name.toQuote(sum);
  rline += ";" + Name.toQuote(customer) + ";" + Name.toQuote(email) + ";" + Name.toQuote(date) + ";" + Name.toQuote(rhost);
  rline += ";" + Name.toQuote(in) + ";";
  script = "$rt()<"+HPage.NL + rhead + HPage.NL + rline + HPage.NL + ">";
  ss.z(script); 
  // When in is "0", the user named in user_field_name must exist in the account base, and a
  // User;Order row then links that user to the order. The payment base is closed first because the
  // same session reopens on the account base.
  if("0".equals(in))
  { String user = req.getParameter("user_field_name");
    ss.closeBase();
    ss.modifyBase(SC.account);
    if(!ss.base().has("User", ("'"+user+"'")))
    { SC.error("Undefinide user '"+user+"' to extend subscription");
      SC.wmail();
      return;
    }
    rhead = "User;Order";
    rline = Name.toQuote(user) + ";" + Name.toQuote(order);
    script = "$rt()<"+HPage.NL + rhead + HPage.NL + rline + HPage.NL + ">"; 
    ss.z(script); 
  }
}

/**
 * update changes only an existing order's status, after checking the seller id, an MD5 signature,
 * the paid sum and the status order.
 */
void update() throws Exception
{ 
  String seller_id1 = req.getParameter("rupay_site_id");
  order = req.getParameter("rupay_order_id");
  String sum1 = req.getParameter("rupay_sum");
  bill = req.getParameter("rupay_id");
  String date = req.getParameter("rupay_data");
  String status1 = req.getParameter("rupay_status");
  String sign1 = req.getParameter("rupay_hash");
  String paysite1 = req.getRemoteAddr();
  String sdata = seller_id1 + "::"+order+"::"+ sum1 + "::" + bill + "::" + date + "::" + status1;
  // skey is built from the raw numeric status before statusName converts it, so the signature
  // covers the values exactly as received. Site 7, order A1, sum 10, bill 55, date d and status 3
  // give "update::7::A1::10::55::d::3::" followed by seckey.
  String skey = "update" + "::" + sdata + "::"+seckey;
  // A non-numeric or out-of-range status throws here, and execute catches and reports it.
  status1 = statusName(status1);
  if(!paysite1.equals(paysite))
  { if(paysite == null)
    { SC.warn("Pay site '" + paysite1 + "' is missing in web.xml");
      paysite = paysite1;
    }
    else SC.warn("Pay site '" + paysite1 + "' is not '" + paysite + "' for "+HPage.NL + sdata);
    SC.wmail();
  }
  if(seller_id == null)
  { SC.warn("Seller id '" + seller_id1 + "' is missing in web.xml");
    SC.wmail();
    seller_id = seller_id1;
  }
  if(!seller_id1.equals(seller_id))
  { SC.error("Seller id '" + seller_id1 + "' is not '" + seller_id + "' for "+HPage.NL + sdata); 
    SC.wmail();
    return;
  }
  MessageDigest md = MessageDigest.getInstance("MD5");

  byte[] input = skey.toString().getBytes();
  byte[] digest = md.digest(input);
  // Signum 1 makes the digest an unsigned number, so toString(16) gives lowercase hex without
  // leading zeros. rupay_hash must match that exact form.
  BigInteger bi = new BigInteger(1, digest);
  String sign = bi.toString(16);
  if(!sign.equals(sign1))
  { SC.error("Control sign '" + sign1 + "' is not '" + sign + "' for "+HPage.NL + skey); 
    SC.wmail();
    return;
  }
  if(order == null) 
  { SC.error("Undefined order '" + order + "' for "+HPage.NL + sdata);
    SC.wmail();
    return;
  }
  // Unlike the PayPal handler, update never creates an order, so the order must already exist, for
  // example from add.
  if(!ss.base().has("Order", Name.toQuote(order))) 
  { SC.error("Inexistent order '" + order + "' for "+HPage.NL + sdata);
    SC.wmail();
    return;
  }
  String torder = "Order:"+Name.toQuote(order);
  if(service == null) 
  { service = ss.base().attrTerm(torder, "Service");
  }
  sum = ss.base().attrTerm(torder, "Sum");
  float fsum = 0;
  if(sum != null) fsum = Float.parseFloat(sum);
  float fsum1 = 0;
  if(sum1 != null)  fsum1 = Float.parseFloat(sum1);
  // A missing sum on either side counts as 0, and any difference between the received and stored
  // sums stops processing.
  if(fsum1 != fsum) 
  { SC.error("Payed sum '" + sum1 + "' is not '" + sum + "' for "+HPage.NL + sdata); 
    SC.wmail();
    return;
  }
  status = ss.base().attrTerm(torder, "Status");
  // Repeating the stored status is rejected, and no change is accepted after a stored STATUS[9].
  if(status1.equals(status)) 
  { SC.error("Repeated pay status '" + status1 + "' for "+HPage.NL + sdata); 
    SC.wmail();
    return;
  }

  if(Pay.STATUS[9].equals(status))
  { SC.error("Reversion: new status '" + status1 + "' when old '" + status + "' for "+HPage.NL + sdata); 
    SC.wmail();
    return;
  }
  // STATUS[3] is refused only when a status is already stored.
  if(Pay.STATUS[3].equals(status1) && status != null)
  { SC.error("Initiation: new status '" + status1 + "' when old '" + status + "' for "+HPage.NL + sdata); 
    SC.wmail();
    return;
  }
  // A stored STATUS[8] turns any new status into STATUS[9], which leads to the role change below.
  if (Pay.STATUS[8].equals(status)) status1 = Pay.STATUS[9];
  String rhead = "Order;Status";
  String rline = Name.toQuote(order) + ";" + Name.toQuote(status1);
  script = torder + " ~ (Status:);" + "$rt()<"+HPage.NL + rhead + HPage.NL + rline + HPage.NL + ">"; 
  ss.z(script); 
  if(ss.hasErrors()) return;
  // The update request does not carry these values, so they are read back from the stored order
  // before mailConfirm or mailDenial is called.
  customer = ss.base().attrTerm(torder, "Customer");
  email = ss.base().attrTerm(torder, "Email");
  service = ss.base().attrTerm(torder, "Service");
  in = ss.base().attrTerm(torder, "In");
  if(Pay.STATUS[3].equals(status1))
  { mailConfirm("1".equals(in));
  }  
  else 
  { if(Pay.STATUS[9].equals(status1))
    { ss.closeBase();
      ss.modifyBase(SC.account);
      String quser = ss.base().attrValue(torder, "User");
      if(quser != null) 
      { String script = "User:"+quser+" ~ (Role:);"+HPage.NL+"User:"+quser+" (Role:'none');";
        ss.z(script);
        if(ss.hasErrors()) return;
        mailDenial();
      }
    }
  }
}

/** Maps a numeric RUpay status to its name. */
String statusName(String statusNumber)
{ int n = Integer.parseInt(statusNumber);
  return Pay.STATUS[n];
}

/** Is not implemented.
 */
void success() throws IOException
{ 
}

}
