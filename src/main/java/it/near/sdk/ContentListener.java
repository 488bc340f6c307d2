/*
 * Single-method callback interface that hands implementers a Content together with its Matching.
 */
package it.near.sdk;

import it.near.sdk.Models.Content;
import it.near.sdk.Models.Matching;

public interface ContentListener {
  void onContentToDisplay(Content content, Matching matching);
}
