/*
 * Declares JsController as a BaseFragment subclass with no members of its own.
 */
package cn.fensadex.jscript;

import cn.fensadex.utility.BaseFragment;

public class JsController extends BaseFragment {
}
