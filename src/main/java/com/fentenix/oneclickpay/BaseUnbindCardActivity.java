/*
 * Drives a payment form for one known card. onCreate passes intent extras to a controller supplied
 * by the subclass, then shows the bank icon and name, the masked card number and the amount. It
 * reveals only the input sections that controller.cardFields names. Visibility of each section is
 * the shared state: refreshPayButton, validateInputs and submitPayment all look only at visible
 * sections. The card password arrives from the safe keyboard through onPasswordInput. It is kept
 * in cardPassword, while the edit shows asterisks. submitPayment packs the visible inputs into
 * cardParams as key/value items and hands them to controller.submit.
 */
package com.fentenix.oneclickpay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentenix.fastpay.dialog.CardExpiryDialog;
import com.fentenix.fastpay.log.LogUtil;
import com.fentenix.fastpay.protocol.data.ParamItem;
import com.fentenix.fastpay.protocol.response.GetItemsMessageResponse;
import com.fentenix.fastpay.protocol.response.GetOrderMessageResponse;
import com.fentenix.fastpay.resource.ResourceUtil;
import com.fentenix.fastpay.ui.SmsCountdown;
import com.fentenix.fastpay.util.TraceUtil;
import com.yeepay.safekeyboard.SafeKeyboardDialog;
import com.yeepay.safekeyboard.SafeKeyboardListener;

import java.util.ArrayList;

public abstract class BaseUnbindCardActivity extends BaseEndSessionActivity implements SafeKeyboardListener
{
    /**
     * 密码 控制
     */
    View             passwordLayout;
    /**
     * Shows only one asterisk per typed character; the real password is never written into this
     * edit.
     */
    EditText         passwordEdit;
    /**
     * Holds the password as received from the safe keyboard; both the checks and the CardPwd
     * parameter read this, not passwordEdit.
     */
    String           cardPassword;
    
    /**
     * 持卡人姓名 控制
     */
    View             ownerNameLayout;
    EditText         ownerNameEdit;
    
    /**
     * 持卡人身份证 控制
     * 
     */
    View             idLayout;
    EditText         idNumberEdit;
    
    /**
     * 信用卡专用 控制
     * 
     */
    View             creditInfoLayout;
    TextView         expiryView;
    /**
     * Combined by submitPayment into the TimeAvailable value, year first and then month.
     */
    String           expiryMonth;
    String           expiryYear;
    TextView         cvv2View;
    /**
     * Popup for choosing the expiry, anchored to the CVV2 view in onCreate.
     */
    CardExpiryDialog cardEndDimHelper;
    
    /**
     * 手机号 控制
     */
    View             phoneLayout;
    EditText         phoneEdit;
    
    /**
     * 短信验证码 控制
     */
    View             smsLayout;
    EditText         smsCodeEdit;
    /**
     * Starts disabled and is enabled by refreshSmsButton only for a phone number that passes the
     * prefix and length rule.
     */
    protected Button smsButton;
    protected SmsCountdown smsCountdown;
    
    /**
     * 一键支付协议 控制
     */
    CheckBox         protocolBox;
    private TextView         agreeText;
    
    /**
     * Created once in onCreate through createController; every later read assumes that has already
     * happened.
     */
    protected OneClickPayController controller;
    
    /**
     * 支付按钮
     */
    private Button           payButton;

    private TextView         amountView;
    private TextView         bankNameView;
    private TextView         cardNoView;
    private ImageView        bankIcon;
    
    /**
     * Bank name followed by the card type name, for example the bank name plus the first entry of
     * the card_type array when cardType is "1".
     */
    private String           bankTitle;
    private String           maskedCardNo;
    
    /**
     * 证件类型
     */
    private String[]         idTypeNames  =
                                          { "身份证" };

    /**
     * Filled anew by each submitPayment call with the current values.
     */
    ArrayList                cardParams   = new ArrayList();
    
    /**
     * 支付按钮使能，参数是否完整
     * @param enable
     */
    private void enablePayButton(boolean enable)
    {
        // The only place that sets the pay button state; refreshPayButton decides the value.
        payButton.setEnabled(enable);
    }
    
    final void showToast(String s)
    {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
    
    final Boolean validatePhone(String phone)
    {
        // Emptiness is tested before substring(0, 1), so an empty string never reaches the
        // substring call. Each failure shows a toast, focuses the edit and returns false.
        if (TextUtils.isEmpty(phone))
        {
            showToast("手机号码不能为空");
            phoneEdit.requestFocus();
            return false;
        }
        else
        {
            // Only the leading character and the length are checked. "13800000000" passes; a
            // number starting with "2" is cleared; "1380" keeps its text but fails on length.
            if (!phone.substring(0, 1).equalsIgnoreCase("1"))
            {
                showToast("请输入合法的手机号码");
                phoneEdit.setText("");
                phoneEdit.requestFocus();
                return false;
            }
            else
            {
                if (phone.length() != 11)
                {
                    showToast("手机号码长度必须为11位");
                    phoneEdit.requestFocus();
                    return false;
                }
            }
        }
        return true;
        
    }
    
    final void refreshPayButton()
    {
        // 持卡人姓名
        if (ownerNameLayout.getVisibility() == View.VISIBLE)
        {
            // The checks mirror validateInputs but are silent, and each hidden section is skipped.
            // The first empty or invalid visible field disables the button and returns, so the
            // button is enabled only when every visible section is filled.
            if (TextUtils.isEmpty(ownerNameEdit.getText().toString()))
            {
                enablePayButton(false);
                return;
            }
        }
        // 持卡人身份证
        if (idLayout.getVisibility() == View.VISIBLE)
        {
            if (TextUtils.isEmpty(idNumberEdit.getText().toString()))
            {
                enablePayButton(false);
                return;
            }
        }
        // 信用卡cvv2、有效期
        if (creditInfoLayout.getVisibility() == View.VISIBLE)
        {
            // Both the CVV2 and the expiry text must be present when the credit block is shown.
            if (TextUtils.isEmpty(cvv2View.getText().toString()))
            {
                enablePayButton(false);
                return;
            }
            if (TextUtils.isEmpty(expiryView.getText().toString()))
            {
                enablePayButton(false);
                return;
            }
        }
        // 手机号
        if (phoneLayout.getVisibility() == View.VISIBLE)
        {
            if (TextUtils.isEmpty(phoneEdit.getText().toString()))
            {
                enablePayButton(false);
                return;
            }
            else
            {
                // Same rule as validatePhone: a leading "1" and exactly 11 characters. The empty
                // case is excluded first, so substring cannot throw.
                if (!phoneEdit.getText().toString().substring(0, 1).equalsIgnoreCase("1"))
                {
                    enablePayButton(false);
                    return;
                }
                else if (phoneEdit.getText().toString().length() != 11)
                {
                    enablePayButton(false);
                    return;
                }
            }
        }
        // 短信验证
        if (smsLayout.getVisibility() == View.VISIBLE)
        {
            if (TextUtils.isEmpty(smsCodeEdit.getText().toString()))
            {
                enablePayButton(false);
                return;
            }
        }
        // 卡密码
        if (passwordLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(cardPassword))
        {
            // Tests cardPassword rather than the masked edit, so text typed into passwordEdit by
            // other means does not count.
            enablePayButton(false);
            return;
        }
        // 协议
        if (protocolBox.getVisibility() == View.VISIBLE)
        {
            if (protocolBox.isChecked() == false)
            {
                enablePayButton(false);
                return;
            }
        }
        // Reached only after every visible section has passed its check.
        enablePayButton(true);
        
    }
    
    /**
     * 弹出安全键盘输入卡密码
     */
    static void showSafeKeyboard(BaseUnbindCardActivity activity)
    {
        // The second argument is true when the edit already shows a masked password.
        SafeKeyboardDialog keyboard = new SafeKeyboardDialog(activity, activity.passwordEdit.getText().length() > 0);
        // The activity is the listener, so each keyboard result comes back through
        // onPasswordInput.
        keyboard.setListener(activity);
        keyboard.setCanceledOnTouchOutside(false);
        keyboard.show();
    }
    
    /**
     * 手机号合法时才可获取短信验证码
     */
    static void refreshSmsButton(BaseUnbindCardActivity activity)
    {
        // When the phone section is hidden, the button is not touched and keeps the disabled state
        // set in onCreate.
        if (activity.phoneLayout.getVisibility() == View.VISIBLE)
        {
            if (TextUtils.isEmpty(activity.phoneEdit.getText().toString()))
            {
                activity.smsButton.setEnabled(false);
            }
            else if (!activity.phoneEdit.getText().toString().substring(0, 1).equalsIgnoreCase("1"))
            {
                activity.smsButton.setEnabled(false);
            }
            else if (activity.phoneEdit.getText().toString().length() != 11)
            {
                activity.smsButton.setEnabled(false);
            }
            else
            {
                activity.smsButton.setEnabled(true);
            }
        }
    }
    
    /**
     * 校验各输入项，不合法时提示
     */
    static Boolean validateInputs(BaseUnbindCardActivity activity)
    {
        // Checks run in screen order, and only the first failure is reported, with its toast and,
        // for most fields, a focus change.
        if (activity.ownerNameLayout.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(activity.ownerNameEdit.getText().toString()))
        {
            activity.showToast("请输入持卡人姓名");
            activity.ownerNameEdit.requestFocus();
            return false;
        }
        if (activity.idLayout.getVisibility() == View.VISIBLE)
        {
            if (TextUtils.isEmpty(activity.idNumberEdit.getText().toString()))
            {
                activity.showToast("证件号码不能为空");
                activity.idNumberEdit.requestFocus();
                return false;
            }
            // Accepts 15 characters (14 digits and a final digit or x/X) or 18 characters (17
            // digits and a final digit or x/X). A 16-digit string is rejected.
            if (!activity.idNumberEdit.getText().toString().matches("^(\\d{14}|\\d{17})(\\d|[xX])$"))
            {
                activity.showToast("身份证不合法");
                activity.idNumberEdit.requestFocus();
                return false;
            }
        }
        if (activity.creditInfoLayout.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(activity.cvv2View.getText().toString()))
        {
            activity.showToast("请输入卡后三位安全码");
            return false;
        }
        // validatePhone has already shown its own toast, so only the focus is repeated here.
        if (activity.phoneLayout.getVisibility() == View.VISIBLE
                && !activity.validatePhone(activity.phoneEdit.getText().toString()))
        {
            activity.phoneEdit.requestFocus();
            return false;
        }
        if (activity.smsLayout.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(activity.smsCodeEdit.getText().toString()))
        {
            activity.showToast("短信验证码不能为空");
            activity.smsCodeEdit.requestFocus();
            return false;
        }
        if (activity.passwordLayout.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(activity.cardPassword))
        {
            activity.showToast("请输入银行卡密码");
            return false;
        }
        if (activity.protocolBox.getVisibility() == View.VISIBLE && !activity.protocolBox.isChecked())
        {
            activity.showToast("请同意一键支付协议");
            return false;
        }
        return true;
    }
    
    /**
     * 收集可见输入项并提交支付
     */
    static void submitPayment(BaseUnbindCardActivity activity)
    {
        // Cleared first so that items from an earlier attempt are not sent again.
        activity.cardParams.clear();
        if (activity.ownerNameLayout.getVisibility() == View.VISIBLE)
        {
            ParamItem item = new ParamItem();
            item.key = "UserName";
            item.value = activity.ownerNameEdit.getText().toString();
            activity.cardParams.add(item);
        }
        if (activity.idLayout.getVisibility() == View.VISIBLE)
        {
            ParamItem item = new ParamItem();
            item.key = "CDTType";
            // The document type is sent as the fixed code "01" whenever the ID section is visible.
            item.value = "01";
            activity.cardParams.add(item);
            ParamItem numberItem = new ParamItem();
            numberItem.key = "CDTNum";
            numberItem.value = activity.idNumberEdit.getText().toString();
            activity.cardParams.add(numberItem);
        }
        if (activity.creditInfoLayout.getVisibility() == View.VISIBLE)
        {
            ParamItem item = new ParamItem();
            item.key = "TimeAvailable";
            // Drops the first two characters of the year and appends the month, so year "YYYY" and
            // month "MM" give "YYMM".
            item.value = activity.expiryYear.substring(2) + activity.expiryMonth;
            activity.cardParams.add(item);
            ParamItem cvv2Item = new ParamItem();
            cvv2Item.key = "CVN2";
            cvv2Item.value = activity.cvv2View.getText().toString();
            activity.cardParams.add(cvv2Item);
        }
        if (activity.phoneLayout.getVisibility() == View.VISIBLE)
        {
            ParamItem item = new ParamItem();
            item.key = "PhoneNum";
            item.value = activity.phoneEdit.getText().toString();
            activity.cardParams.add(item);
        }
        if (activity.smsLayout.getVisibility() == View.VISIBLE)
        {
            ParamItem item = new ParamItem();
            item.key = "SmsCheckCode";
            item.value = activity.smsCodeEdit.getText().toString();
            activity.cardParams.add(item);
        }
        if (activity.passwordLayout.getVisibility() == View.VISIBLE)
        {
            ParamItem item = new ParamItem();
            item.key = "CardPwd";
            // Sends the unmasked password held from the safe keyboard.
            item.value = activity.cardPassword;
            activity.cardParams.add(item);
        }
        activity.protocolBox.getVisibility();
        // Only the parameter names are logged, through describeParamKeys.
        LogUtil.dump(activity, describeParamKeys(activity.cardParams));
        // A false result from the controller shows a toast asking the user to fetch the SMS code.
        if (!activity.controller.submit(activity.cardParams))
        {
            Toast.makeText(activity, "请获取短信验证码!", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 仅列出参数名，不含参数值
     */
    private static String describeParamKeys(ArrayList params)
    {
        // Builds a bracketed, comma-separated list of keys, for example [UserName, PhoneNum] for
        // two items.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < params.size(); i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            Object param = params.get(i);
            // An entry that is not a ParamItem is written as "?".
            sb.append(param instanceof ParamItem ? ((ParamItem)param).key : "?");
        }
        return sb.append("]").toString();
    }
    
    protected final void setSmsCode(String smsCode)
    {
        // smsCodeEdit is assigned in onCreate, so a call before that point does nothing.
        if (smsCodeEdit != null)
        {
            smsCodeEdit.setText(smsCode);
            
        }
    }
    
    @Override
    public final void onPasswordInput(final String password, int count)
    {
        // Builds one asterisk per character reported by the keyboard; for example a count of 6
        // gives "******".
        String masked = "";
        for (int i = 0; i < count; i++)
        {
            masked += "*";
        }
        
        passwordEdit.setText(masked);
        // Moves the cursor after the last asterisk.
        passwordEdit.setSelection(passwordEdit.length());// 光标
        cardPassword = password;
        // Re-evaluated right away because the password check in refreshPayButton depends on
        // cardPassword.
        refreshPayButton();
    }
    
    /**
     * Called exactly once, in onCreate, before any controller field is filled.
     */
    protected abstract OneClickPayController createController();
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(this, "fentenix_oneclickpay_layout_pay_dialog"));
        
        controller = createController();
        // The card number, item response and order response are set on the controller before
        // initData. bankInfo and cardFields are read only after initData returns.
        controller.cardNo = (String)getIntent().getSerializableExtra("CARD_NO");
        controller.cardInfo = (GetItemsMessageResponse)getIntent().getSerializableExtra("GetItemsMessageResponse");
        controller.orderResponse = (GetOrderMessageResponse)getIntent().getSerializableExtra("GetOrderMessageResponse");
        
        controller.initData();
        
        // This array and ics below are parallel: index i of the bank names matches index i of the
        // icons.
        String[] banknames =
                             { "工商银行", "农业银行", "中国银行", "交通银行", "邮储银行", "招商银行", "建设银行" };
        int[] ics =
                    {
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_gongshang"),
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_nongye"),
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_zhongguo"),
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_jiaotong"),
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_youzheng"),
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_zhaoshang"),
                    ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_jianshe") };
        int ic_default = ResourceUtil.getDrawableId(this, "fentenix_oneclickpay_ic_default");
        
        // cardType is a 1-based string, so "1" selects index 0 of the card_type array and "2"
        // selects index 1.
        String cardTypeName = getResources().getStringArray(ResourceUtil.getArrayId(this, "card_type"))[Integer
                .parseInt(controller.bankInfo.cardType) - 1];
        bankIcon = (ImageView)findViewById(ResourceUtil.getViewId(this, "bank_ic"));
        int i = 0;
        // If the loop finishes without a match, i equals banknames.length, which selects the
        // default icon below.
        for (i = 0; i < banknames.length; i++)
        {
            if (banknames[i].equals(controller.bankInfo.bankName))
            {
                break;
            }
        }
        if (i == banknames.length)
        {
            LogUtil.debug("BaseUnbindCardActivity", "缺省银行图标");
            bankIcon.setImageResource(ic_default);
        }
        else
        {
            bankIcon.setImageResource(ics[i]);
        }
        
        // 银行名称
        bankTitle = controller.bankInfo.bankName + cardTypeName;
        String cardNo = controller.cardNo;
        if (TextUtils.isEmpty(cardNo))
        {
            cardNo = "";
        }
        else
        {
            // Numbers that already contain "*" or have 8 characters or fewer are shown as given.
            // Otherwise "6222021234567890" becomes "6222  ****  ****  7890".
            if (!cardNo.contains("*") && cardNo.length() > 8)
            {
                cardNo =
                        cardNo.substring(0, 4) + "  ****  ****  "
                                + cardNo.subSequence(cardNo.length() - 4, cardNo.length());
            }
        }
        maskedCardNo = cardNo;
        TraceUtil.trace(bankTitle);
        amountView = (TextView)findViewById(ResourceUtil.getViewId(this, "pay_amount"));
        // The amount is in hundredths: an intValue of 1999 becomes 19.99 and is inserted into the
        // pay_amount string resource.
        String amount = String.format(ResourceUtil.getString(this, "pay_amount"), String.format("%2.2f", ((float) (controller.orderResponse.amount.intValue())) / 100));
        amountView.setText(amount);
        
        bankNameView = (TextView)findViewById(ResourceUtil.getViewId(this, "bank_name"));
        bankNameView.setText(bankTitle);
        
        cardNoView = (TextView)findViewById(ResourceUtil.getViewId(this, "card_no"));
        cardNoView.setText(maskedCardNo);
        
        ownerNameLayout = findViewById(ResourceUtil.getViewId(this, "gp_card_holder_name"));
        ownerNameEdit = (EditText)findViewById(ResourceUtil.getViewId(this, "ownerNameEditText"));
        
        // 持卡人身份证
        idLayout = findViewById(ResourceUtil.getViewId(this, "gp_card_holder_identify"));
        idNumberEdit = (EditText)findViewById(ResourceUtil.getViewId(this, "identifyNumber"));
        idNumberEdit.setKeyListener(new IdentifyKeyListener(this));
        
        // 信用卡cvv2、有效期
        creditInfoLayout = findViewById(ResourceUtil.getViewId(this, "gp_credit_card_info"));
        
        expiryView = (TextView)findViewById(ResourceUtil.getViewId(this, "validateTextView"));
        cvv2View = (TextView)findViewById(ResourceUtil.getViewId(this, "cvv2_id"));
        cardEndDimHelper = new CardExpiryDialog(this, ResourceUtil.getString(this, "card_end_dim"));
        cardEndDimHelper.setAnchorView(cvv2View);
        // 3个字符变掩码
        cvv2View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Not focusable, so the view does not take focus for typing; its input goes through the
        // click listener attached later when the credit block is shown.
        cvv2View.setFocusable(false);
        
        passwordLayout = findViewById(ResourceUtil.getViewId(this, "gp_card_password"));
        passwordEdit = (EditText)findViewById(ResourceUtil.getViewId(this, "card_password"));
        
        phoneLayout = findViewById(ResourceUtil.getViewId(this, "gp_card_holder_phone"));
        phoneEdit = (EditText)findViewById(ResourceUtil.getViewId(this, "phoneNumber"));
        
        smsLayout = findViewById(ResourceUtil.getViewId(this, "gp_card_holder_phone_valid"));
        smsCodeEdit = (EditText)findViewById(ResourceUtil.getViewId(this, "smsCode"));
        smsButton = (Button)findViewById(ResourceUtil.getViewId(this, "getSmsCodeButton"));
        // Stays disabled until refreshSmsButton sees a valid phone number.
        smsButton.setEnabled(false);
        
        smsCountdown = new SmsCountdown();
        smsCountdown.bind(this, smsButton);
        
        payButton = (Button)findViewById(ResourceUtil.getViewId(this, "payButton"));
        // Disabled until the final refreshPayButton at the end of onCreate decides the state.
        enablePayButton(false);
        
        protocolBox = (CheckBox)findViewById(ResourceUtil.getViewId(this, "protocolCheckBox"));
        String agree = "同意<a href=\"www.sina.com\">一键支付协议</a>";
        agreeText = (TextView)findViewById(ResourceUtil.getViewId(this, "agree"));
        agreeText.setText(Html.fromHtml(agree));
        
        // Every optional section is hidden first; the loop below reveals only those named by the
        // controller.
        passwordLayout.setVisibility(View.GONE);
        ownerNameLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        smsLayout.setVisibility(View.GONE);
        creditInfoLayout.setVisibility(View.GONE);
        idLayout.setVisibility(View.GONE);
        
        if (controller.cardFields != null)
        {
            for (int n = 0; n < controller.cardFields.length; n++)
            {
                // Matching ignores case. CardPwd is shown only for cardType "1". Either CVN2 or
                // TimeAvailable reveals the whole credit block, and either CDTType or CDTNum
                // reveals the ID block. Unknown names are ignored, and repeated names change
                // nothing.
                if (controller.cardFields[n].equalsIgnoreCase("CardPwd")
                        && "1".equalsIgnoreCase(controller.bankInfo.cardType))
                    passwordLayout.setVisibility(View.VISIBLE);
                else if (controller.cardFields[n].equalsIgnoreCase("UserName"))
                    ownerNameLayout.setVisibility(View.VISIBLE);
                else if (controller.cardFields[n].equalsIgnoreCase("PhoneNum"))
                    phoneLayout.setVisibility(View.VISIBLE);
                else if (controller.cardFields[n].equalsIgnoreCase("SmsCheckCode"))
                    smsLayout.setVisibility(View.VISIBLE);
                else if (controller.cardFields[n].equalsIgnoreCase("CVN2")
                        || controller.cardFields[n].equalsIgnoreCase("TimeAvailable"))
                {
                    creditInfoLayout.setVisibility(View.VISIBLE);
                } // 根据返回字段显示控件
                else if (controller.cardFields[n].equalsIgnoreCase("CDTType")
                        || controller.cardFields[n].equalsIgnoreCase("CDTNum"))
                {
                    idLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        if (creditInfoLayout.getVisibility() == View.VISIBLE)
        {
            // view全部清除焦点，避免密码下键盘后，点到这里，不弹键盘
            EditText text=(EditText)findViewById(ResourceUtil.getViewId(this, "none_et"));
            text.requestFocus();
        }
        
        // Listeners are attached only to visible sections, so this must run after the visibility
        // loop.
        if (creditInfoLayout.getVisibility() == View.VISIBLE)
        {
            cvv2View.setOnClickListener(new Cvv2ClickListener(this));
            cvv2View.addTextChangedListener(new Cvv2TextWatcher(this));
            expiryView.addTextChangedListener(new ExpiryTextWatcher(this));
            cvv2View.setOnFocusChangeListener(new Cvv2FocusListener(this));
            
            cardEndDimHelper.setOnSelectListener(new CardEndDimCallback(this));
            expiryView.setOnClickListener(new ExpiryClickListener(this));
        }
        if (passwordLayout.getVisibility() == View.VISIBLE)
        {
            passwordEdit.setOnTouchListener(new PasswordTouchListener(this));
        }
        
        if (ownerNameLayout.getVisibility() == View.VISIBLE)
        {
            ownerNameEdit.addTextChangedListener(new OwnerNameTextWatcher(this));
        }
        
        if (idLayout.getVisibility() == View.VISIBLE)
        {
            idNumberEdit.addTextChangedListener(new IdentifyTextWatcher(this));
        }
        
        if (phoneLayout.getVisibility() == View.VISIBLE)
        {
            phoneEdit.addTextChangedListener(new PhoneTextWatcher(this));
        }
        
        if (smsLayout.getVisibility() == View.VISIBLE)
        {
            smsCodeEdit.addTextChangedListener(new SmsTextWatcher(this));
            smsButton.setOnClickListener(new SmsClickListener(this));
        }
        
        // The protocol and agree-text listeners are attached whether or not the protocol box is
        // visible.
        protocolBox.setOnCheckedChangeListener(new ProtocolCheckListener(this));
        agreeText.setOnClickListener(new AgreeClickListener(this));
        
        payButton.setOnClickListener(new PayClickListener(this));
        
        // Sets the first pay button state from the sections just revealed.
        refreshPayButton();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // Both branches create a plain ProgressDialog; only id 3 is configured in onPrepareDialog.
        switch (id)
        {
            // 进度对话框
            case 3:
                dialog = new ProgressDialog(this);
                
                break;
            default:
                dialog = new ProgressDialog(this);
        }
        return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            // 进度对话框
            case 3:
                // The dialog created for id 3 is a ProgressDialog, so this cast holds. It gets a
                // waiting message and cannot be dismissed with back.
                final ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage("正在处理中,请稍候...");
                progressDialog.setCancelable(false);
                break;
            default:
                // Every other id is left to the framework's default preparation.
                super.onPrepareDialog(id, dialog);
                break;
        }
    }
}
