/*
 * Processes a PayPal payment notification by reading its parameters, checking the sender address
 * and seller id against configured values, and then either recording a new order or changing a
 * stored order's status in the payment base. execute opens a Session on the payment base and runs
 * update. Its finally block closes the base and reports any session errors together with the last
 * script built. During update the session may switch to the account base, either to link a user to
 * a new order or, for status STATUS[9], to change that user's Role and call mailDenial. STATUS[3]
 * leads to mailConfirm.
 */
package net.telbelor.pa;

import java.io.IOException;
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
 * Handles payment notifications of payment system PayPal.
 */

public class PayPal extends Pay
{
// Constructor

public PayPal() throws IOException {}

// Class methods

static void init() {}

// Instance methods

/**
 * Looks for test_ipn=1 in parameters.
 */
void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException
{
  // update and execute read these inherited fields; test_ipn=1 only sets testmode and nothing else
  // here depends on it.
  this.req = req;
  this.res = res;
  pw = res.getWriter();
  String test_ipn = req.getParameter("test_ipn");
  if("1".equals(test_ipn)) testmode = true;
}

void execute(HttpServletRequest req, HttpServletResponse res) throws IOException
{
  getParameters(req, res);
  ss = new Session(SC.rootPath);
  hp = new HPage(pw);
  try
  {
    // update expects the payment base to be open for modification before it runs.
    ss.modifyBase(payment);
    update();
  }
  catch(Exception e)
  { SC.error(req.getQueryString(), e);
    SC.wmail();
    if(SC.debug >= 1)
    { hp.println(e.toString() + "<br/>");
    }
    // The finally block still runs after this return, so the base and page are closed on failure
    // too.
    return;
  }
  finally
  { ss.closeBase();
    // Errors are read before clearWarnings is called, so they can be reported with the script that
    // was built last.
    sav.z.Error[] errors = ss.errors();
    ss.clearWarnings();
    if(errors.length > 0)
    { SC.warn(HPage.message(script, errors, false));
      SC.wmail();
    }
    hp.close();
  }
}

void update() throws Exception
{ 
  String seller_id1 = req.getParameter("receiver_id");
  order = req.getParameter("invoice");
  service = req.getParameter("item_name");
  bill = req.getParameter("txn_id");
  String sum1 = null;
  String mc_gross = req.getParameter("mc_gross");
  String mc_handling = req.getParameter("mc_handling#");
  // The sum is gross plus optional handling: mc_gross "10.00" and mc_handling "1.50" give "11.5".
  // A missing or unparsable mc_gross throws inside the try and leaves sum1 null, which is warned
  // about below.
  try
  { float nm = Float.parseFloat(mc_gross);
    if(mc_handling != null) nm += Float.parseFloat(mc_handling);
    sum1 = String.valueOf(nm);
  }
  catch(Exception e) {}
  customer = req.getParameter("payer_id");
  email = req.getParameter("payer_email");
  Date d = new Date();
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  String date = sdf.format(d);
  String rhost = "";
  in = "";
  String user = null;
  // custom holds in, rhost and an optional user separated by dashes. For "1-host-bob", in is "1",
  // p1 is 6, rhost is "host" and user is "bob".
  String custom = req.getParameter("custom");
  if(custom != null)
  { int p = custom.indexOf('-');
    in = custom.substring(0, p);
    p++;
    int p1 = custom.indexOf('-',p);
	// Without a second dash the rest of the string is rhost and user stays null.
	if(p1 < 0) rhost = custom.substring(p);
	else
	{ rhost = custom.substring(p,p1);
	  p1++;
	  user = custom.substring(p1);
	}
  }
  String status1 = req.getParameter("payment_status");
  String paysite1 = req.getRemoteAddr();
  // sdata is the "::"-joined record appended to the warnings and errors below.
  String sdata = seller_id1+"::"+order+"::"+service+"::"+bill+"::"+sum1 + "::" + customer+"::"+email + "::" + date+"::"+status1;
  sdata += "::"+rhost+"::"+in; 
  if(sum1 == null)
  { SC.warn("Undefined payment sum = " + mc_gross + " + " + mc_handling + "' for "+HPage.NL + sdata); 
    SC.wmail();
  }
  // A sender address other than paysite only warns. If none is configured, the first sender seen
  // is adopted.
  if(!paysite1.equals(paysite))
  { if(paysite == null)
    { SC.warn("Pay site '" + paysite1 + "' is missing in web.xml");
      paysite = paysite1;
    }
    else SC.warn("Pay site '" + paysite1 + "' is not '" + paysite + "' for "+HPage.NL + sdata);
    SC.wmail();
  }
  // With no configured seller id the received one is adopted, so the comparison below passes.
  if(seller_id == null)
  { SC.warn("Seller id '" + seller_id1 + "' is missing in web.xml");
    SC.wmail();
    seller_id = seller_id1;
  }
  // In this handler a seller id mismatch is only reported and processing continues.
  if(!seller_id1.equals(seller_id))
  { SC.warn("Seller id '" + seller_id1 + "' is not '" + seller_id + "' for "+HPage.NL + sdata); 
    SC.wmail();
  }
  if(order == null) 
  { SC.error("Undefined order '" + order + "' for "+HPage.NL + sdata);
    SC.wmail();
    return;
  }
  // An order not yet in the base can only be created by a notification whose status is STATUS[3].
  // Any other status is rejected.
  if(!ss.base().has("Order", Name.toQuote(order))) 
  { if(!STATUS[3].equals(status1))
    { SC.error("Inexistent order '" + order + "' for "+HPage.NL + sdata);
      SC.wmail();
      return;
    }
    // The order is new, so the received sum and status are the ones stored.
    sum = sum1;
    status = status1;
	String rhead = "Order;Service;Bill;Sum;Customer;Email;Date;RHost;In;Status";
	String rline = Name.toQuote(order) + ";" + Name.toQuote(service) + ";" + Name.toQuote(bill) + ";" + Name.toQuote(sum);
	rline += ";" + Name.toQuote(customer) + ";" + Name.toQuote(email) + ";" + Name.toQuote(date) + ";" + Name.toQuote(rhost);
	rline += ";" + Name.toQuote(in) + ";" + Name.toQuote(status);
	// The script carries a header row and one semicolon-separated row of quoted values. An error
	// from it stops processing before any account change.
	script = "$rt()<"+HPage.NL + rhead + HPage.NL + rline + HPage.NL + ">";
	ss.z(script); 
	if(ss.hasErrors()) return;
    // When in is "0", the order is linked to the user taken from custom in the account base. The
    // payment base is closed first because the same session then opens the account base.
    if("0".equals(in))
	{ ss.closeBase();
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
  else
  { String torder = "Order:"+Name.toQuote(order);
    if(service == null) 
    { service = ss.base().attrTerm(torder, "Service");
    }
    sum = ss.base().attrTerm(torder, "Sum");
    float fsum = 0;
    // A missing sum on either side counts as 0, so a missing stored Sum matches only a received
    // sum of 0.
    if(sum != null) fsum = Float.parseFloat(sum);
    float fsum1 = 0;
    if(sum1 != null)  fsum1 = Float.parseFloat(sum1);
    if(fsum1 != fsum && !"Refunded".equals(status1))
    { SC.error("Payed sum '" + sum1 + "' is not '" + sum + "' for "+HPage.NL + sdata); 
      SC.wmail();
      return;
    }
    sum = sum1;
    status = ss.base().attrTerm(torder, "Status");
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
    if(Pay.STATUS[3].equals(status1))
    { SC.error("Initiation: new status '" + status1 + "' when old '" + status + "' for "+HPage.NL + sdata); 
      SC.wmail();
      return;
    }
    // A stored STATUS[8] turns any new status into STATUS[9], which also triggers the role change
    // below.
    if (Pay.STATUS[8].equals(status)) status1 = Pay.STATUS[9];
    String rhead = "Order;Status";
    StringBuffer rline = new StringBuffer();
    rline.append(Name.toQuote(order));
    rline.append(";"+Name.toQuote(status1));
    script = torder + " ~ (Status:);" + "$rt()<"+HPage.NL + rhead + HPage.NL + rline.toString() + HPage.NL + ">"; 
    ss.z(script); 
  }  
  // An error from either script stops processing before any mail is sent.
  if(ss.hasErrors()) return;

  // An in value of "1" is passed to mailConfirm as true.
  if(Pay.STATUS[3].equals(status1))
  { mailConfirm("1".equals(in));
  }  
  else 
  { if(Pay.STATUS[9].equals(status1))
    { ss.closeBase();
      ss.modifyBase(SC.account);
      // The order's User is read from the account base, where the in "0" path writes User;Order
      // rows. If no user is found, there is no role change and no mail.
      String quser = ss.base().attrValue("Order:"+Name.toQuote(order), "User");
      if(quser != null) 
      { String script = "User:"+quser+" ~ (Role:);"+HPage.NL+"User:"+quser+" (Role:'none');";
        ss.z(script);
        if(ss.hasErrors()) return;
        mailDenial();
      }
    }
  }
}

}
