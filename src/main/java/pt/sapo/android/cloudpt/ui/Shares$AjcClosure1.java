/*
 * Around closure for the RunOnUiThread advice in Shares: run attaches the adapter, taking the
 * RecyclerView from run's first argument and the adapter from the third state entry.
 */
package pt.sapo.android.cloudpt.ui;

import android.support.v7.widget.RecyclerView;

import org.aspectj.runtime.internal.AroundClosure;

  public class Shares$AjcClosure1 extends AroundClosure {
    public Shares$AjcClosure1(Object[] _args) { super(_args); }
    @Override
    public Object run(Object[] _args) {
      Object[] state = this.state;
      Shares.setAdapter_aroundBody0((Shares)state[0], (RecyclerView)_args[0], (RecyclerView.Adapter)state[2]); return null;
    }
  }
