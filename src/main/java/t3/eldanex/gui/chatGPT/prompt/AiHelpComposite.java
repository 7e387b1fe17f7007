/*
 * Describes a view of type "AiHelpComposite" at version 3 and builds an AiHelperState for a
 * container; createComponent and createView both make the same call, passing this descriptor and
 * the container.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Map;

import t3.utils.views.ViewComponent;
import t3.utils.views.ViewContainer;
import t3.utils.views.ViewDescriptor;

public class AiHelpComposite extends ViewDescriptor {
  public AiHelpComposite() {}

  public AiHelpComposite(Map s) {
    super(s);
  }

  @Override
  public int getVersion() {
    return 3;
  }

  @Override
  public String getType() {
    return "AiHelpComposite";
  }

  public AiHelperState createView(ViewContainer container) {
    return new AiHelperState(this, container);
  }

  @Override
  public ViewComponent createComponent(ViewContainer container) {
    return createView(container);
  }
}
