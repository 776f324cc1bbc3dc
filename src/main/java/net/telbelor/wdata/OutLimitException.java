/*
 * Unchecked exception that ReportString throws when its counted output passes a positive limit.
 */
package net.telbelor.wdata;

public class OutLimitException extends RuntimeException
{
 public OutLimitException()
 {
 }

 public OutLimitException(String message)
 {
  super(message);
 }
}
