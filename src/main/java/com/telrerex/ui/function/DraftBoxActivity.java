package com.telrerex.ui.function;

/**
 * 
 * @description 短信草稿箱，与已发送列表同一界面，只显示"草稿"状态的短信
 * 
 */
public class DraftBoxActivity extends SentSmsActivity {

	/**
	 * Only the state filter and the title differ from the sent list.
	 */
	@Override
	protected String getSmsState() {
		return "草稿";
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mServiceTitle.setText("草稿箱");
	}
}
