/*
 * A Serializable holder for a page title and its URL, each with a plain getter and setter.
 */
package com.misanix.family.bean;

import java.io.Serializable;

public class Children  implements Serializable {
  private String WebVCTitle;
  private String WebVCUrl;

  public String getWebVCTitle() {
    return WebVCTitle;
  }

  public void setWebVCTitle(String webVCTitle) {
    WebVCTitle = webVCTitle;
  }

  public String getWebVCUrl() {
    return WebVCUrl;
  }

  public void setWebVCUrl(String webVCUrl) {
    WebVCUrl = webVCUrl;
  }
}
