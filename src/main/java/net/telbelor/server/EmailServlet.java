/*
 * Sets the shared static Email.to recipient from the "to" init parameter at startup, then hands
 * each POST request to a new Email object.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Сервлет для отправки e-mail
 */
public class EmailServlet extends HttpServlet  {
    
    public void init() throws ServletException {
        String param = getInitParameter("to");
        // Without the parameter the existing default recipient stays.
        if ( param != null ) Email.to = param;
    }

//  Обрабатывает запрос на страницу при методе POST
    public void doPost(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
        new Email().execute(req,res);
    }
    
}
