/*
 * AspectJ around closure whose run calls Sender's uploadText body with the Sender, the String and
 * the join point stored in its state.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

  public class Sender$AjcClosure31 extends AroundClosure {
    public Sender$AjcClosure31(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Sender.uploadText_aroundBody30((Sender)state[0], (String)state[1], (JoinPoint)state[2]); return null;
    }
  }
