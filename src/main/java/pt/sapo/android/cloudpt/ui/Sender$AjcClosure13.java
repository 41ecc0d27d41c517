/*
 * AspectJ around closure whose run calls Sender's getDir body with the Sender and join point held
 * in its state array.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

  public class Sender$AjcClosure13 extends AroundClosure {
    public Sender$AjcClosure13(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Sender.getDir_aroundBody12((Sender)state[0], (JoinPoint)state[1]); return null;
    }
  }
