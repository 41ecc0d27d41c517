/*
 * AspectJ around closure that resumes Preferences2.post_aroundBody36 when the advice proceeds; run
 * always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import com.squareup.otto.Bus;

import org.aspectj.runtime.internal.AroundClosure;

public class Preferences2$AjcClosure37 extends AroundClosure
{
  public Preferences2$AjcClosure37(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // The Preferences2 comes from args[0], the Bus from state slot 1, and slot 2 is passed as an
    // uncast Object.
    Preferences2.post_aroundBody36((Preferences2)args[0], (Bus)this.state[1], this.state[2]);
    return null;
  }
}
