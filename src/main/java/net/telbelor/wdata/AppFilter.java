/*
 * Servlet filter that fixes the request and response character encodings and logs each request
 * through SC before and after the rest of the chain runs. init copies optional init parameters
 * into HPage's static charset fields, so every later request and every HPage user sees those
 * values. How much SC logs depends on SC.control: 1 logs the path, 2 logs the path plus one
 * selected query parameter, and 3 logs that same name with the time the chain took.
 */
package net.telbelor.wdata;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AppFilter implements Filter {
    /**
     * Fallback encoding for "pay" requests under "/ru" that arrive without their own encoding; the
     * "encoding" init parameter can replace it.
     */
    String encoding = "Cp1251";
    public void init(FilterConfig config) throws ServletException {
        String fcharset = config.getInitParameter("fcharset");
        if (fcharset != null)
            HPage.fcharset = fcharset;
        String charset = config.getInitParameter("charset");
        if (charset != null)
            HPage.charset = charset;
        String encoding = config.getInitParameter("encoding");
        if (encoding != null)
            this.encoding = encoding;
    }
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hreq = null;
        String contextPath = null;
        String servletPath = null;
        if (req instanceof HttpServletRequest) {
            hreq = (HttpServletRequest) req;
            contextPath = hreq.getContextPath(); // Returns the portion 
            // of the request URI that indicates the context of the request.
            servletPath = hreq.getServletPath();
            //      The path section from the HttpServletRequest URI.
            String pinfo = hreq.getPathInfo();
            if (pinfo != null) 
                servletPath += pinfo;
        }
        // Example: context "/ru" and servlet path "/rupay" keep the client's encoding, or get
        // this.encoding if it sent none. Any other request is forced to HPage.charset. The
        // encoding is set here, before getParameter below, because the servlet API ignores it once
        // parameters have been read.
        if (servletPath != null && servletPath.indexOf("pay") >= 0
        && contextPath.startsWith("/ru")) {
            String enc = req.getCharacterEncoding();
            if (enc == null) 
                req.setCharacterEncoding(encoding);
        }
        else 
            req.setCharacterEncoding(HPage.charset);
        res.setContentType("text/html;charset=" + HPage.charset);
        // this is ip address
        System.out.println(req.getRemoteAddr());
        String name = null;
        if (hreq != null) {
            name = hreq.getContextPath() + servletPath;
            if (SC.control==1)
                SC.info(name);
            else if (SC.control >= 2) {
                // Only the first parameter found is logged, checked in the order p, g, then
                // rupay_action. rupay_action is checked only when the path ends in "pay". Example:
                // "/ru/rupay" with g=5 gives "/ru/rupay?g=5".
                String avalue = req.getParameter("p");
                String aname = null;
                if (avalue != null)
                    aname = "p";
                else {
                    avalue = req.getParameter("g");
                    if (avalue != null)
                        aname = "g";
                    else if (servletPath.endsWith("pay")) {
                        avalue = req.getParameter("rupay_action");
                        if (avalue != null)
                            aname = "rupay_action";
                    }
                }
                if (avalue != null)
                    name = name + "?" + aname + "=" + avalue;
                if (SC.control==2) 
                    SC.info(name);
            }
        }
        // The time covers every later filter and the servlet. At level 3 the logged name already
        // includes the parameter added above.
        long before = System.currentTimeMillis();
        chain.doFilter(req,res);
        long after = System.currentTimeMillis();
        if (SC.control==3 && name!=null)
            SC.info(name + " " + (after - before) +"ms");
    }
    public void destroy() {
    }
}
