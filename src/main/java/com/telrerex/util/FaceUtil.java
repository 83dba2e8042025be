/*
 * Turns emoticon codes in text into inline image spans. One instance loads parallel resource
 * string arrays into lookup maps and builds a static regex matching any known code in four
 * notations. formatTextToFace scans text with it, resolves each match to a drawable name and loads
 * that drawable by reflection on R.drawable, caching it per type and size. The static helpers
 * share the pattern, so an instance must exist before they run.
 */
package com.telrerex.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.alrarex.its.R;
import com.telrerex.fusion.FusionField;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * (表情处理类)
 */
public class FaceUtil {
	private static final String TAG = "TelreRex-FaceUtil";
	private String[] expression_define; // 预定义的字符串
	private String[] expression_images_name;
	/**
	 * hw codes and names, paired by index into expression_hw_map in setHwExpression.
	 */
	private String[] expression_hw_code;
	private String[] expression_hw_name;
	private String[] expression_new_unicode;
	private String[] expression_ios_code; // ios端使用的表情代码
	private String[] expression_unicode_char; // 目前使用的两个字节的unicode转的字符串
	private String[] expression_new_unicode_char; // 新增unicode的表情转换的字符串
	/**
	 * Filled lazily by getExpression_images; null or a length mismatch triggers a reload.
	 */
	private Drawable[] expression_images = null;
	/**
	 * Two-way maps between each face's single-char form and its new form, filled in setExpression.
	 */
	private HashMap<String, String> newUnicodeToUnicode = new HashMap<>();
	private HashMap<String, String> unicodeToNewUnicode = new HashMap<>();
	// 表情名称与表情图片的对应关系
	public HashMap<String, String> expression_define_image_map = new HashMap<>();
	/**
	 * Keyed by the character built from each image name; the value is that image name.
	 */
	public HashMap<String, String> expression_new_unicode_image_map = new HashMap<>();
	/**
	 * Maps each hw code to its drawable name.
	 */
	public HashMap<String, String> expression_hw_map = new HashMap<>();
	// 表情与发送服务器的类型的对应
	public HashMap<String, String> expression_SEND_map = new HashMap<>();

	public static final int PRE_FACE_COUNT = 50;
	private Context mContext;
	/**
	 * Static so the static insertSpaceForLongMsg can use it; null until the first instance is
	 * built.
	 */
	private static Pattern pattern;

	private static FaceUtil instance;

	/**
	 * Pixel sizes from dimension resources: list faces use the list size as is, chat faces scale
	 * the chat size by font scale.
	 */
	private int faceListSize;
	private int faceChatSize;

	private static final int FACE_COUNT = 84;

	private ImageCache imageCache;
	private static final String KEY_PRE = "face_bitmap_";

	/**
	 * Loads sizes and tables, then builds the pattern, which reads the arrays both loaders fill;
	 * reflection failures are only printed.
	 */
	private FaceUtil(Context context) {
		this.mContext = context;
		imageCache = new ImageCache();
		faceListSize = mContext.getResources().getDimensionPixelOffset(R.dimen.face_list_size);
		faceChatSize = mContext.getResources().getDimensionPixelOffset(R.dimen.face_chat_size);
		try {
			setExpression();
			setHwExpression();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		pattern = buildPattern();
	}

	/**
	 * Synchronized lazy singleton; later calls ignore their context and return the instance built
	 * with the first one.
	 */
	public static synchronized FaceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new FaceUtil(context);
		}
		return instance;
	}

	/**
	 * Joins every quoted entry of the four arrays into one alternation group, e.g. entries a and b
	 * give (\Qa\E|\Qb\E). Alternatives are tried in this order at each position, so an earlier
	 * entry that is a prefix of a later one wins.
	 */
	private Pattern buildPattern() {
		StringBuilder patternString = new StringBuilder();
		try {
			String[] expDef = getExpression_define();
			String[] expCode = getExpression_unicode_char();
			patternString.append('(');

			for (String s : expDef) {
				patternString.append(Pattern.quote(s));
				patternString.append('|');
			}
			for (String s : expCode) {
				patternString.append(Pattern.quote(s));
				patternString.append('|');
			}
			for (String s : expression_new_unicode_char) {
				patternString.append(Pattern.quote(s));
				patternString.append('|');
			}
			for (String s : expression_hw_code) {
				patternString.append(Pattern.quote(s));
				patternString.append('|');
			}

			// 将末尾的'|'替换为')'
			patternString.replace(patternString.length() - 1, patternString.length(), ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Pattern.compile(patternString.toString());
	}

	public enum FACE_TYPE {
		/** 用于显示在TextView上 */
		LIST_TEXTVIEW,
		/** 用于显示在TextView上 */
		CHAT_TEXTVIEW,
		/** 用于显示在edittext上 */
		CHAT_EDITTEXT;
	}

	/**
	 * 根据文本替换成图片
	 * 
	 * @param str
	 *            要转换的文本
	 * @param faceType
	 *            获得的表情类型
	 */
	public CharSequence formatTextToFace(CharSequence str, FACE_TYPE faceType) {
		// -1 means no truncation.
		return formatTextToFace(str, faceType, -1);
	}

	public CharSequence formatTextToFace(CharSequence str, FACE_TYPE faceType, int preCount) {
		return formatTextToFace(str, faceType, preCount, false);
	}

	public CharSequence formatTextToFace(CharSequence str, FACE_TYPE faceType, int preCount, boolean onlyTransHw) {
		if (str == null) {
			str = "";
		}
		// Truncates only when preCount fits: "abcdef" with 3 becomes "abc"; zero, negative or
		// over-length counts keep the whole text.
		if (preCount > 0 && preCount <= str.length()) {
			str = str.subSequence(0, preCount);
		}
		SpannableStringBuilder spannable = new SpannableStringBuilder(str);
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			String key = matcher.group();
			// Lookup order is defined text, then the single-char form; a hit in either is skipped
			// when onlyTransHw is set, so that mode only renders hw codes and new-form chars.
			String value = expression_define_image_map.get(key);
			if (TextUtils.isEmpty(value)) {
				value = expression_new_unicode_image_map.get(key);
			}
			if (value != null && onlyTransHw) {
				continue;
			}
			if (TextUtils.isEmpty(value)) {
				value = expression_hw_map.get(key);
			}
			if (TextUtils.isEmpty(value)) {
				// A new-form match is mapped back to its single-char form, whose entry holds the
				// image name; a key with no mapping yields null from both gets and the match stays
				// text.
				key = newUnicodeToUnicode.get(key);
				value = expression_new_unicode_image_map.get(key);
			}
			ImageSpan imageSpan;
			// Matches whose drawable cannot be resolved stay plain text; spans cover exactly the
			// match and do not grow with edits at either end.
			if (value != null && (imageSpan = createImageSpan(value, faceType)) != null) {
				spannable.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/***
	 * 表情定义 取出字符串数组内容
	 * 
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private void setExpression() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Arrays are indexed together by i below, so the definition and new-unicode arrays must be
		// at least as long as the images array, and face_code needs at least 28 entries.
		expression_define = mContext.getResources().getStringArray(R.array.telrerex_expression_definition);
		expression_images_name = mContext.getResources().getStringArray(R.array.telrerex_expression_images);
		expression_new_unicode = mContext.getResources().getStringArray(R.array.telrerex_expression_new_unicode);
		expression_ios_code = mContext.getResources().getStringArray(R.array.face_code);

		// 使用Formatter根据数字生成该string数组
		if (expression_unicode_char == null) {
			// Allocated only once, so reSetExpression refills the same arrays.
			expression_unicode_char = new String[expression_images_name.length];
		}
		// 新增的unicode四个字节的表情code
		if (expression_new_unicode_char == null) {
			expression_new_unicode_char = new String[expression_images_name.length];
		}
		// 替换获取新的表情unicode的正则定义表达式
		String newUnicodeName = null;
		// 根据string生成数字 ,然后char
		for (int i = 0; i < expression_images_name.length; i++) {
			// Each image name is parsed as hex into a code point, and %C formats it as an
			// upper-cased character, e.g. "61" gives 97, formatted as "A".
			Integer number = Integer.parseInt(expression_images_name[i], 16);
			String unicodeChar = String.format("%C", number);
			expression_unicode_char[i] = unicodeChar;

			// New-form entries are hex values joined by @; two or four parts become that many
			// characters, a single value one character, and any other part count keeps the
			// previous iteration's value.
			if (expression_new_unicode[i].contains("@")) { // 两个字节或四个字节
				String[] newUnicodeArray = expression_new_unicode[i].split("@");
				if (newUnicodeArray.length == 2) {
					Integer newUnicode0 = Integer.parseInt(newUnicodeArray[0], 16);
					Integer newUnicode1 = Integer.parseInt(newUnicodeArray[1], 16);
					newUnicodeName = String.format("%C%C", newUnicode0, newUnicode1);
				} else if (newUnicodeArray.length == 4) {
					Integer newUnicode0 = Integer.parseInt(newUnicodeArray[0], 16);
					Integer newUnicode1 = Integer.parseInt(newUnicodeArray[1], 16);
					Integer newUnicode2 = Integer.parseInt(newUnicodeArray[2], 16);
					Integer newUnicode3 = Integer.parseInt(newUnicodeArray[3], 16);
					newUnicodeName = String.format("%C%C%C%C", newUnicode0, newUnicode1, newUnicode2, newUnicode3);
				}
			} else { // 一个字节
				Integer newUnicode0 = Integer.parseInt(expression_new_unicode[i], 16);
				newUnicodeName = String.format("%C", newUnicode0);
			}
			expression_new_unicode_char[i] = newUnicodeName;

			unicodeToNewUnicode.put(expression_unicode_char[i], expression_new_unicode_char[i]);
			newUnicodeToUnicode.put(expression_new_unicode_char[i], expression_unicode_char[i]);

			// 设置与服务器格式的对应
			expression_SEND_map.put(expression_unicode_char[i], expression_ios_code[i % 28]);
			// 生成 对应关系
			expression_define_image_map.put(expression_define[i], expression_images_name[i]);
			expression_new_unicode_image_map.put(expression_unicode_char[i], expression_images_name[i]);
		}
	}

	// 获取互动的表情
	private void setHwExpression() {
		expression_hw_code = mContext.getResources().getStringArray(R.array.telrerex_expression_code);
		expression_hw_name = mContext.getResources().getStringArray(R.array.telrerex_expression_name);

		if (expression_hw_code != null && expression_hw_name != null) {
			// Names are read by the same index, so the name array must be at least as long as the
			// code array.
			int length = expression_hw_code.length;
			for (int i = 0; i < length; i++) {
				expression_hw_map.put(expression_hw_code[i], expression_hw_name[i]);
			}
		}
	}

	/**
	 * Text views align to the baseline; the edit text and any other value, including null, align
	 * to the bottom.
	 */
	private int getImageSpanAlign(FACE_TYPE faceType) {
		int align = DynamicDrawableSpan.ALIGN_BOTTOM;
		if (FACE_TYPE.LIST_TEXTVIEW == faceType || FACE_TYPE.CHAT_TEXTVIEW == faceType) {
			align = DynamicDrawableSpan.ALIGN_BASELINE;
		} else if (FACE_TYPE.CHAT_EDITTEXT == faceType) {
			align = DynamicDrawableSpan.ALIGN_BOTTOM;
		}
		return align;
	}

	/**
	 * 根据converetdName获取对应的drawable，生成imageSpan
	 */
	private ImageSpan createImageSpan(String converetdName, FACE_TYPE faceType) {
		LogX.trace(TAG, "drawableName:" + converetdName);
		// Example: faceChatSize 30 at font scale 1.15 gives (int) 34.5 = 34; list faces ignore
		// font scale.
		float fontScale = mContext.getResources().getConfiguration().fontScale;
		int size = 0;
		if (FACE_TYPE.CHAT_TEXTVIEW == faceType || FACE_TYPE.CHAT_EDITTEXT == faceType) {
			size = (int) (faceChatSize * fontScale);
		} else {
			size = faceListSize;
		}
		DrawableCache drawableCache = imageCache.get(KEY_PRE + converetdName);
		// 缓存不存在或类型、尺寸不一致时重新生成
		if (drawableCache == null || drawableCache.drawableReference.get() == null || drawableCache.faceType != faceType || drawableCache.size != size) {
			try {
				// The name is looked up as a static field of R.drawable to get its resource id; a
				// missing name throws NoSuchFieldException, caught below, and no new entry is
				// stored.
				Field field = R.drawable.class.getDeclaredField(converetdName);
				Integer id = field.getInt(R.drawable.class);
				Drawable drawable = mContext.getResources().getDrawable(id);
				if (FACE_TYPE.CHAT_TEXTVIEW == faceType) {
					// The chat offset shifts the image down: at font scale 1 and density 2 it is
					// 5, giving bounds (0, 6, size, size + 5), one pixel shorter than size.
					int imageOffset = (int) (2.5 * fontScale * FusionField.deviceDensity);
					drawable.setBounds(0, 1 + imageOffset, size, size + imageOffset);
				} else if (FACE_TYPE.LIST_TEXTVIEW == faceType) {
					// List faces are shifted down by half their size, e.g. size 40 gives bounds
					// (0, 20, 40, 60).
					drawable.setBounds(0, size / 2, size, size * 3 / 2);
				} else {
					drawable.setBounds(0, 0, size, size);
				}
				drawableCache = new DrawableCache(drawable, faceType, size);
				imageCache.put(KEY_PRE + converetdName, drawableCache);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Each call wraps the cached drawable in a fresh span, so every match gets its own span
		// sharing that drawable.
		return drawableCache == null ? null : new ImageSpan(drawableCache.drawableReference.get(), getImageSpanAlign(faceType));
	}


	/*
	 * 获得表情Drawable[]
	 * 
	 * @return 把每一个表情文件设为drawable对象
	 */
	public Drawable[] getExpression_images() {
		// Resolves each image name to a drawable through R.drawable reflection; a name that fails
		// leaves a null slot.
		int faceCount = expression_images_name.length;
		if (expression_images == null || faceCount != expression_images.length) {
			expression_images = new Drawable[faceCount];
			// 掉出所有的变量，使用该变量，获得他的id，使用这个ID，获得drawable
			for (int i = 0; i < faceCount; i++) {
				try {
					Field field = R.drawable.class.getDeclaredField(expression_images_name[i]);
					int number = field.getInt(R.drawable.class);
					expression_images[i] = mContext.getResources().getDrawable(number);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return expression_images;
	}

	/**
	 * Reruns both loaders; the pattern keeps the entries it was built with in the constructor.
	 */
	public void reSetExpression() throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		setExpression();
		setHwExpression();

	}


	/**
	 * 在表情与前后的内容间添加空格
	 */
	public static String insertSpaceForLongMsg(String content, int[] np) {
		// Needs a built instance, since it reads the static pattern.
		if (!TextUtils.isEmpty(content) && np != null && np.length > 0) {
			StringBuilder s = new StringBuilder(content);
			// Each index e checks the chars at e-1 and e, and a match inserts a space before e-1;
			// e.g. np {3} checks chars 2 and 3. Indexes are not adjusted for earlier inserts, so
			// later ones refer to shifted text.
			for (int e : np) {
				int lastIdx = e - 1;
				int nextIdx = e + 1;
				// Skips indexes below 1 or at or past the current length.
				if (lastIdx >= 0 && nextIdx <= s.length()) { // 在content的正确范围内
					String str = s.substring(lastIdx, nextIdx);
					Matcher m = pattern.matcher(str);
					if (m.find()) { // 找到配对
						s.insert(lastIdx, " ");
					}
				}
			}
			content = s.toString();
		}
		return content;
	}

	// 判断是否包含表情
	public boolean isFace(CharSequence charSequence) {
		boolean isFace = false;
		// True when any known code appears anywhere in the text; null or empty gives false.
		if (!TextUtils.isEmpty(charSequence)) {
			Matcher m = pattern.matcher(charSequence);
			if (m.find()) {
				isFace = true;
			}

		}
		return isFace;
	}

	public String[] getExpression_define() {
		return expression_define;
	}

	public void cleanFaceDrawable() {
		// Forces getExpression_images to reload on its next call.
		expression_images = null;
	}

	public String[] getExpression_images_name() {
		return expression_images_name;
	}

	public String[] getExpression_hw_code() {
		return expression_hw_code;
	}

	public String[] getExpression_unicode_char() {
		return expression_unicode_char;
	}

	public HashMap<String, String> getUnicodeToNewUnicode() {
		return unicodeToNewUnicode;
	}

	public HashMap<String, String> getNewUnicodeToUnicode() {
		return newUnicodeToUnicode;
	}

	public String[] getExpression_new_unicode_char() {
		return expression_new_unicode_char;
	}

	public void clearFaceBitmap() {
		// Drops every cached span drawable so createImageSpan reloads them.
		imageCache.clear();
	}

	/**
	 * Weak keys: each lookup key is built by concatenation, so an entry can vanish once nothing
	 * else references its key string; callers treat misses as normal.
	 */
	private static class ImageCache extends WeakHashMap<String, DrawableCache> {
		private static final long serialVersionUID = 1L;

		/**
		 * True only when the key is present and maps to a non-null value.
		 */
		public boolean isCached(String url) {
			return containsKey(url) && get(url) != null;
		}
	}

	/**
	 * Holds one drawable weakly, with the type and size its bounds were set for.
	 */
	private static class DrawableCache {
		WeakReference<Drawable> drawableReference;
		FACE_TYPE faceType;
		int size;

		public DrawableCache(Drawable drawable, FACE_TYPE type, int size) {
			this.drawableReference = new WeakReference<Drawable>(drawable);
			this.faceType = type;
			this.size = size;
		}
	}
}
