package net.telbelor.wdata;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Интерфейс для защиты действий от взлома и учета последнего действия. */
public interface SecureAction {

  /** Security level to access or 0 for any access unchecked. */
  public int secLevel();

  /** Своевственный метод действия без контроля безопасности. */
  public void execute(HttpServletRequest req, HttpServletResponse res)
    throws IOException;

  /** Своевственный метод действия с учетом безопасности и последнего действия. */
  public void executeAccounted(HttpServletRequest req, HttpServletResponse res)
    throws IOException;

  }
