/*
 * Makes zip archives of the data directory and of the system directory, on a timer and on request.
 * start schedules a repeating run from 4:00 the next day, spaced a day, a week or 30 days by
 * period; each run calls store, which archives data then system and records the time in ldate.
 * execute reads the g parameter to stop, start, run or report, and store and execute are
 * synchronized so a timed run and a request do not archive at once.
 */
package net.telbelor.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;

import sav.outfit.Dir;
import sav.outfit.Zipper;

/**
 * This class starts schedule for storing data or system
 * and performs these actions.
 * 
 */

public class Store extends TimerTask {
	static final long DAY = 24*60*60*1000; // in msecs, makes a day
	static String sdir = new StringBuffer(SC.sysdir).append("store").toString();
	static String period = "day";

	Timer timer = new Timer();
	boolean stopped;
	Date ldate; // last store date

	Store() {}

	void start(String period) {
		if(period != null) Store.period = period;
		start();
	}

	void start() {
		GregorianCalendar c = new GregorianCalendar();
		int day = c.get(Calendar.DATE);
		// GregorianCalendar is lenient by default, so the day after the last of a month rolls into
		// the next month.
		c.set(Calendar.DATE, day+1); // next day
		c.set(Calendar.HOUR_OF_DAY, 4); // 4.00
		c.set(Calendar.MINUTE, 0); // first run at 4.00 next day
		Date firstTime = c.getTime();
		// a task is scheduled once: a new timer runs this one on each start
		timer.cancel();
		timer = new Timer();
		// Period week gives 7*DAY = 604800000 ms and month 30*DAY; any other value runs daily.
		timer.schedule(new TimerTask() {
			public void run() { Store.this.run(); }
		}, firstTime, "week".equals(period) ? 7*DAY : "month".equals(period) ? 30*DAY : DAY);
	}

	public void run() {
		try {
			store();
		} catch(IOException exc) {
		}
	}

	public synchronized void store() throws IOException {
		try {
			storeData();
 			storeSys();
			// ldate is set only when both archives were made; a failure is logged and mailed
			// instead of thrown.
			ldate = new Date();
		} catch(Exception exc) {
			SC.error("", exc);
			SC.wmail();
		}
	}

	void storeData() throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
		String file = new StringBuffer("data.").append(sdf.format(new Date())).toString();
		File sf = new File(new StringBuffer(SC.rootPath).append(sdir).toString(),
			new StringBuffer(file).append(".zip").toString()
		);
		// Names are data.yy-MM-dd.zip, then data.yy-MM-dd-1.zip, -2 and so on up to the first free
		// name, so several runs on one day keep every archive.
		int n = 0;
		while(sf.exists()) { sf = new File(
				new StringBuffer(SC.rootPath).append(sdir).toString(),		
				new StringBuffer(file).append("-").append(++n).append(".zip").toString()
			);
		}
		Zipper zp = new Zipper(sf);
		String dir = new StringBuffer(SC.rootPath).append(SC.datadir).toString();
		File fdir = new File(dir);
		Dir.delete(new File(fdir, "~temp"));
		Dir.delete(new File(fdir, "~store"));
		zp.zip(fdir);
	}

	void storeSys() throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
		String file = new StringBuffer("telbelor.").append(sdf.format(new Date())).toString();
		File sf = new File(new StringBuffer(SC.rootPath).append(sdir).toString(),
			new StringBuffer(file).append(".zip").toString()
		);
		int n = 0;
		while(sf.exists()) { sf = new File(
				new StringBuffer(SC.rootPath).append(sdir).toString(),		
				new StringBuffer(file).append("-").append(++n).append(".zip").toString()
			);
		}
		Zipper zp = new Zipper(sf);
		zp.addNofile("store");
		zp.addNofile("cdate.nul");
		String dir = new StringBuffer(SC.rootPath).append(SC.sysdir).toString();
		File fdir = new File(dir);
		zp.zip(fdir);
	}

	synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
		PrintWriter pw = res.getWriter();
		HPage hp = new HPage(pw);
		String get = req.getParameter("g");
		try {
			hp.open("Store");
			String lstore = null;
			if(ldate != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				lstore = sdf.format(ldate);
			}
			// An unknown or missing g shows the last store time and whether the timer is stopped;
			// start takes pr as the new period if given.
			if("stop".equals(get)) {
				timer.cancel(); stopped = true;
				pw.println("Stopped successful");
			} else if("start".equals(get)) {
				pw.println(new StringBuffer("Last store: ").append(lstore).append("</br>").toString());
				String period = req.getParameter("pr");
				start(period); stopped = false;
				pw.println(new StringBuffer("Period: ").append(Store.period).append("</br>").toString());
				pw.println("Started successful");
			} else if ("execute".equals(get)) {
				store();
				pw.println("Executed successful");
			} else {
				pw.println(new StringBuffer("Last store: ").append(lstore).append("</br>").toString());
				if(stopped) pw.println("Stopped now</br>");
			}
		} catch(Exception exc) {
			SC.error(req.getQueryString(), exc);
			hp.println(exc.toString() + "<br/>");
		} finally {
			hp.close();
		}
	}
}
