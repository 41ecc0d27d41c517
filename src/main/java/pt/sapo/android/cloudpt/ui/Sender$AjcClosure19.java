/*
 * AspectJ around closure whose run calls Sender's copy body with the Sender, the View and the join
 * point stored in its state.
 */
package pt.sapo.android.cloudpt.ui;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

  public class Sender$AjcClosure19 extends AroundClosure {
    public Sender$AjcClosure19(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Sender.copy_aroundBody18((Sender)state[0], (View)state[1], (JoinPoint)state[2]); return null;
    }
  }
