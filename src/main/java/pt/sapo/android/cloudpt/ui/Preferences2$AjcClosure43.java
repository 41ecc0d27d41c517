/*
 * AspectJ around closure that resumes Preferences2.deleteDeviceDirs_aroundBody42 when the advice
 * proceeds; run always returns null.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Preferences2$AjcClosure43 extends AroundClosure
{
  public Preferences2$AjcClosure43(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // The Preferences2, the boolean array and the JoinPoint come from state slots 0 to 2, so the
    // args given to run are ignored.
    Preferences2.deleteDeviceDirs_aroundBody42((Preferences2)closureState[0], (boolean[])closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
