/*
 * A gadget named Test Gadget whose component is a TestPaneGadget passed through configureGadget;
 * disposing a component does nothing.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.jidesoft.dashboard.GadgetComponent;
import com.melritix.lanet.client.core.service.ClientServices;

public class TestGadget extends LiveActionGadget {

  private final ClientServices services;

  public static TestGadget newInstance(ClientServices services) {
    return new TestGadget("Test Gadget", services);
  }

  public TestGadget(String name, ClientServices services) {
    // Only the name goes to the superclass; its other two arguments are null.
    super(name, null, null);
    this.services = services;
  }

  @Override
  public GadgetComponent createGadgetComponent() {
    return configureGadget(new TestPaneGadget(this, services));
  }

  @Override
  public void disposeGadgetComponent(GadgetComponent gadgetComponent) {
  }


}
