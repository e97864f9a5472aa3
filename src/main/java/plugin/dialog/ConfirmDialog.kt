/*
 * Builds a two-button confirmation dialog entirely in code, while subclasses supply the style, the
 * message, the button labels and what each button does. getCustomView creates the views, gives
 * each one a generated id, sizes and places them in proportion to the screen, and then applies the
 * subclass style. viewDidLoad wires the cancel and confirm buttons to onCancel and onConfirm. The
 * button fields are lateinit and are set only in getCustomView, so viewDidLoad must run after it
 * or reading them throws.
 */
package plugin.dialog

import android.graphics.Color
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import plugin.base.BaseDialogFragment
import plugin.style.AppStyleInterface

abstract class ConfirmDialog : BaseDialogFragment(){
    /**
     * Set in getCustomView, and read again in viewDidLoad to attach the click handlers.
     */
    private lateinit var mTextView : TextView
    private lateinit var mCancel : Button
    private lateinit var mConfirm : Button

    protected abstract fun getAppStyle(): AppStyleInterface
    protected abstract fun getMessage(): String?
    protected abstract fun getConfirmText(): String
    protected abstract fun getCancelText(): String

    protected abstract fun onConfirm()
    protected abstract fun onCancel()

    /**
     * No layout resource id is given, because the whole view tree comes from getCustomView.
     */
    override fun getLayoutResource() = 0

    override fun createListener() {}

    override fun onClick(view: View) {}

    /**
     * The buttons read here exist only after getCustomView has built them.
     */
    override fun viewDidLoad() {
        mConfirm.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onConfirm()
            }
        })

        mCancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onCancel()
            }
        })
    }

    override fun getCustomView(): View {
        // The application context is used for every view, and activity!! throws if the fragment is
        // not attached.
        val context = activity!!.applicationContext

        val layout = RelativeLayout(context)
        val layoutDialog = RelativeLayout(context)
        val divider = LinearLayout(context)
        val btnDivider = LinearLayout(context)
        mTextView = TextView(context)
        mConfirm = Button(context, null, android.R.style.Widget_Holo_Light_ListView)
        mCancel = Button(context, null, android.R.style.Widget_Holo_Light_ListView)

        // Ids must be assigned before setLayout, because its RelativeLayout rules (BELOW,
        // RIGHT_OF) take the ids of sibling views.
        setViewId(layout, layoutDialog, mTextView, divider, btnDivider, mConfirm, mCancel)

        setLayout(layout, layoutDialog, divider, btnDivider, mTextView, mConfirm, mCancel)

        setViewProperties(layout, layoutDialog, divider, btnDivider, mTextView, mConfirm, mCancel)

        return layout
    }

    // 外部から受け取った StyleSet をもとに各 View に設定を反映させる
    private fun setViewProperties(layout: RelativeLayout, layoutDialog: RelativeLayout, divider: LinearLayout,
                                  btnDivider: LinearLayout, textView: TextView,
                                  confirm: Button, cancel: Button) {
        // The style is fetched once for each build and then applied to every view below.
        val style = getAppStyle()

        layoutDialog.background = style.frameStyle
        divider.background = style.dividerStyle
        btnDivider.setBackgroundColor(Color.GRAY)
        // A null message leaves the text view empty.
        getMessage()?.let { textView.text = it }
        textView.textSize = style.textSizeContent
        textView.setTextColor(style.textColorContent)
        textView.gravity = Gravity.CENTER

        confirm.text = getConfirmText()
        confirm.textSize = style.textSizeButton
        confirm.setTextColor(style.textColorConfirmButton)
        confirm.background = style.confirmButtonStyle
        confirm.gravity = Gravity.CENTER

        cancel.text = getCancelText()
        cancel.textSize = style.textSizeButton
        cancel.setTextColor(style.textColorCancelButton)
        cancel.background = style.cancelButtonStyle
        cancel.gravity = Gravity.CENTER
    }

    /**
     * All sizes come from the screen: the dialog is 5/6 of the screen width, and dialogHeight is
     * 1/4 of the screen height. For example, a 1080x1920 screen at density 3 gives width 900 and
     * dialogHeight 480, so the text is 360 px tall. The buttons are 120 px tall with a 30 px top
     * margin, and each is (900-3)/2 = 448 px wide.
     */
    private fun setLayout(layout: RelativeLayout, layoutDialog: RelativeLayout, divider: LinearLayout,
                          btnDivider: LinearLayout, textView: TextView,
                          confirm: Button, cancel: Button) {
        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        // dialogHeight only sets the child sizes, because the dialog panel itself wraps its
        // content.
        val dialogHeight = dm.heightPixels.div(4)
        val dialogWidth = dm.widthPixels.times(5).div(6)

        layout.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The dialog panel is centred inside the full-screen outer layout.
        layoutDialog.layoutParams = RelativeLayout.LayoutParams(
                dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
               .apply{addRule(RelativeLayout.CENTER_IN_PARENT)}

        textView.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(dialogHeight.times(3f).div(4)))

        divider.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, dm)))
                .apply { addRule(RelativeLayout.BELOW, textView.getId()) }

        btnDivider.layoutParams = RelativeLayout.LayoutParams(
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm)),dialogHeight.div(4))
                .apply {
                    addRule(RelativeLayout.BELOW, textView.getId())
                    addRule(RelativeLayout.RIGHT_OF, cancel.getId())
                    topMargin = dialogHeight.div(16)
                }

        // This reads btnDivider's width, so btnDivider's layout params must be set before this
        // point. Integer division can leave up to 1 px unused.
        cancel.layoutParams = RelativeLayout.LayoutParams(
                (dialogWidth - btnDivider.layoutParams.width).div(2), (dialogHeight.toFloat().div(4)).let { Math.round(it) })
                .apply {
                    addRule(RelativeLayout.BELOW, divider.getId())
                    topMargin = dialogHeight.div(16)
                }

        confirm.layoutParams = RelativeLayout.LayoutParams(
                (dialogWidth - btnDivider.layoutParams.width).div(2), (dialogHeight.toFloat().div(4)).let { Math.round(it) })
                .apply {
                    addRule(RelativeLayout.BELOW, divider.getId())
                    addRule(RelativeLayout.RIGHT_OF, btnDivider.getId())
                    topMargin = dialogHeight.div(16)
                }

        // The rules refer to sibling ids, so the text, the divider, both buttons and the button
        // line all go into the same layoutDialog.
        layout.addView(layoutDialog)
        layoutDialog.addView(textView)
        layoutDialog.addView(divider)
        layoutDialog.addView(cancel)
        layoutDialog.addView(btnDivider)
        layoutDialog.addView(confirm)
    }

    /**
     * View.generateViewId hands out ids that do not collide with resource-generated ids.
     */
    private fun setViewId(vararg view: View) {
        for(row in view) {
            row.setId(View.generateViewId())
        }
    }
}
