/*
 * Base activity that sets up a screen in a fixed order. A subclass sets layoutId, the layout is
 * inflated, and the "flag" and "args" extras go to receiveArgs. Public methods marked @OnClick are
 * then bound to their view ids, followed by initView and initData. The view model is built by
 * reflection from the class's type argument, and the HttpHelper reports back to this activity's
 * onHttpCallBack. The navigation helpers write the same two extras that receiveArgs reads.
 */
package com.sydero.base.mvvm

import android.app.Activity
import android.content.*
import android.os.Bundle
import android.view.View
import android.widget.Toast
import lib.frame.module.http.*
import lib.frame.module.ui.OnClick
import java.lang.reflect.ParameterizedType

abstract class BaseMvvmActivity<VM : Any> : Activity(), View.OnClickListener, HttpHelper.HttpCallBack {
  lateinit var mContext: Context
  var layoutId = 0
  var onEvent: ((Int) -> Unit)? = null
  private val httpHelper = HttpHelper(this)
  /**
   * The direct superclass must be BaseMvvmActivity<X>, and X must have a public no-argument
   * constructor. A subclass of a subclass fails this cast, because its generic superclass is not
   * parameterized.
   */
  private val viewModel = ((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>).newInstance()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mContext = this
    initLayoutId()
    // layoutId stays 0 unless initLayoutId sets it, so a subclass that only overrides initView has
    // no valid layout here.
    setContentView(layoutId)
    // An absent "args" extra becomes an empty array, so receiveArgs always gets a non-null vararg.
    receiveArgs(intent.getStringExtra("flag"), *(intent.getSerializableExtra("args") as Array<Any?>? ?: arrayOf()))
    // This covers every public method, inherited ones included. Each listed id must exist in the
    // layout, since findViewById otherwise gives null. The annotated method is called with the
    // clicked view.
    for (m in javaClass.methods) m.getAnnotation(OnClick::class.java)?.value?.forEach { findViewById<View>(it).setOnClickListener { v -> m.invoke(this, v) } }
    initView()
    initData()
  }

  open fun initLayoutId() {}
  protected abstract fun initView()
  open fun initData() {}
  open fun receiveArgs(flag: String?, vararg args: Any?) {}
  override fun onClick(v: View) {}
  override fun <T> onHttpCallBack(resultType: Int, reqId: Int, resContent: String?, reqObject: Any?, result: HttpResult<T>?) {}

  fun getViewModel() = viewModel
  fun getHttpHelper() = httpHelper
  fun getCurrentActivity(): Activity = this
  fun showToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
  fun sendEvent(type: Int) = onEvent?.invoke(type)
  fun goActivity(cls: Class<*>) = goActivityWithArgs(cls, null)
  fun goActivityWithArgs(cls: Class<*>, flag: String?, vararg args: Any?) = startActivity(intentOf(cls, flag, arrayOf(*args)))
  fun goActivityForResult(cls: Class<*>, flag: String?, args: Array<Any?>?, requestCode: Int) = startActivityForResult(intentOf(cls, flag, args), requestCode)
  private fun intentOf(cls: Class<*>, flag: String?, args: Array<Any?>?) = Intent(this, cls).putExtra("flag", flag).putExtra("args", args)
}
