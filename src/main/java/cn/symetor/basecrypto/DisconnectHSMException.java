/*
 * Checked exception that carries only a message, with no code or cause.
 */
package cn.symetor.basecrypto;

public class DisconnectHSMException  extends Exception
{
  public DisconnectHSMException(String msg)
  {
    super(msg);
  }
}
