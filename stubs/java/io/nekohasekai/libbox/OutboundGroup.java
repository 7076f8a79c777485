/*
 * Stand-in (sing-box core): a selector or urltest outbound with its members and the one selected.
 */
package io.nekohasekai.libbox;

import java.util.List;

public final class OutboundGroup {
  private final String tag;
  private final String selected;
  private final List<OutboundGroupItem> items;

  OutboundGroup(String tag, String selected, List<OutboundGroupItem> items) {
    this.tag = tag;
    this.selected = selected;
    this.items = items;
  }

  public String getTag() { return tag; }

  public String getSelected() { return selected; }

  public List<OutboundGroupItem> getItems() { return items; }
}
