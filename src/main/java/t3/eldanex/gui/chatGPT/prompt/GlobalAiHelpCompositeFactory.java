/*
 * Factory that registers the global AI help composite with the component framework. It reports a
 * fixed kind and type name, and builds a GlobalAiHelpComposite for a page when asked.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Map;

import t3.utils.components.ComponentComposite;
import t3.utils.components.ComponentFactory;
import t3.utils.components.ComponentPage;

public class GlobalAiHelpCompositeFactory extends ComponentFactory {
  /**
   * The no-argument and attribute-map constructors both defer to ComponentFactory.
   */
  public GlobalAiHelpCompositeFactory() {}

  public GlobalAiHelpCompositeFactory(Map attrs) {
    super(attrs);
  }

  @Override
  public int getKind() {
    return 5;
  }

  @Override
  public String getType() {
    return "GlobalAiHelpComposite";
  }

  public GlobalAiHelpComposite createHelpComposite(ComponentPage page) {
    return new GlobalAiHelpComposite(this, page);
  }

  /**
   * Delegates to createHelpComposite, so both entry points build the same GlobalAiHelpComposite,
   * linked to this factory.
   */
  @Override
  public ComponentComposite createComposite(ComponentPage page) {
    return createHelpComposite(page);
  }
}
