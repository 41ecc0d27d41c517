/*
 * AspectJ around closure for Sender's changeJson body: the Sender comes from run's first argument,
 * the FilesAdapter and JSON array from state.
 */
package pt.sapo.android.cloudpt.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONObject;

  public class Sender$AjcClosure7 extends AroundClosure {
    public Sender$AjcClosure7(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Sender.changeJson_aroundBody6((Sender)_args[0], (FilesAdapter)state[1], (JSONObject[])state[2]); return null;
    }
  }
