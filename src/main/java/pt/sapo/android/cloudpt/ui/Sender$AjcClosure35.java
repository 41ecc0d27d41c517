/*
 * AspectJ around closure for Sender's updateTitle body: run takes the Sender from its own first
 * argument and the join point from state.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

  public class Sender$AjcClosure35 extends AroundClosure {
    public Sender$AjcClosure35(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Sender.updateTitle_aroundBody34((Sender)_args[0], (JoinPoint)state[1]); return null;
    }
  }
