/*
 * Maps the group name "cyvabex_frienduim" to its group table class, letting a router find that
 * group's routes by name.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$app implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("cyvabex_frienduim", ARouter$$Group$$cyvabex_frienduim.class);
  }
}
