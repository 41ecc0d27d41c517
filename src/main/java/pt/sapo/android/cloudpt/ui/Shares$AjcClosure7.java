/*
 * Around closure handed to the Background advice by Shares.getContent. Its run enters the
 * progress-indicator layer of the getContent chain with the stored Shares and join point.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

  public class Shares$AjcClosure7 extends AroundClosure {
    public Shares$AjcClosure7(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Shares.getContent_aroundBody6((Shares)state[0], (JoinPoint)state[1]); return null;
    }
  }
