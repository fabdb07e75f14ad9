/*
 * Enumerates every combination of states of the permutable components in a shared list, building
 * one request from the form per combination. Each node runs its successor count times and permutes
 * itself after each pass. Two nodes with counts 2 and 3 therefore produce 6 requests.
 */
package com.lanrebex.component;

import com.lanrebex.HttpRequest;
import com.lanrebex.MultipleFound;
import com.lanrebex.NotFound;
import com.lanrebex.util.IOUtil;

import java.util.List;
import java.util.regex.Pattern;

class PermutableNode {
  
  private Permutable permutable;
  private Object[] values;
  private List<PermutableNode> permutableNodes;
  private Form form;

  public PermutableNode(Permutable permutable, Object[] values, List<PermutableNode> permutableNodes, Form form) {
    this.permutable = permutable;
    this.values = values;
    this.permutableNodes = permutableNodes;
    this.form = form;
  }
  
  public int getPermutationsCount() {
    return permutable.getPermutationsCount(values);
  }
  
  public void permute() {
    permutable.permute(values);
  }

  public PermutableNode getNext() {
    // The position is looked up in the shared list on each call. PermutableNode does not override
    // equals, so the lookup matches by identity.
    int index = permutableNodes.indexOf(this);

    // The last node has no successor. A node missing from the list is reported and also ends the
    // chain.
    if (index >= permutableNodes.size() - 1) {
      return null;
    } else {
      if (index == -1){
        IOUtil.report("PermutableNode.getNext; PermutableNode is not in list; index: " + index);
        return null;
      }
      return permutableNodes.get(index + 1);
    }
  }

  public void process(List<HttpRequest> results, Pattern submitLabelPattern) throws NotFound, MultipleFound {
    int count = getPermutationsCount();
    // A count of 0 or -1 runs no passes, so nothing is emitted through this node.
    for (int i=0; i < count; i++) {
      PermutableNode nextNode = getNext();
      if (nextNode != null) {
        nextNode.process(results, submitLabelPattern);
      } else {
        // At the end of the chain, each pass captures the current state of every component as one
        // request.
        HttpRequest request = form.getRequest(submitLabelPattern);
        results.add(request);
      }
      // Because permute runs after the pass, the first pass sees the component's starting state.
      permute();
    }
  }
}
