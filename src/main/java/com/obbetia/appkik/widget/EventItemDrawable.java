/*
 * Draws one list entry as a rounded card with a plain or vertical-gradient fill, which switches to
 * the selected colour when the view is pressed, checked, focused or selected. On the card sit an
 * optional image at the top left, an optional badge at the bottom right, a time line, one line
 * joining name and text in either order, and a description line. Text lines start at a fixed
 * column past the icon area and are cut with "..." to fit the card width. The four text paints are
 * static and shared by every instance, so init must run with the font density before drawing, and
 * it restyles all cards at once. Setters only store values, and all layout happens in draw.
 */
package com.obbetia.appkik.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class EventItemDrawable extends Drawable {
    private final RectF mRect = new RectF();
    private static final Paint mPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint mPaintName = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint mPaintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);;
    private static final Paint mPaintDescription = new TextPaint(Paint.ANTI_ALIAS_FLAG);;
    private Bitmap mImage;
    private Bitmap mBitmap;

    private Paint mPaint;
    private Paint mSelectedPaint;
    private int mSelectedColor;

    private float mPaddingHorizontal;
    private float mPaddingVertical;

    private String mName;
    private boolean mNameFirst;
    private String mTime;
    private String mText;
    private String mDescription;
    /**
     * Vertical offset in pixels, added to the card top, the image, the text baselines and the
     * gradient start.
     */
    private int mPosY;
    private float mCornerRadius;
    /**
     * When the two ends are equal, draw uses the plain colour of mPaint; when they differ, draw
     * builds a gradient.
     */
    private int mFirstColor;
    private int mLastColor;
    private float mDensity;

    /**
     * Height in dp of the icon area used by getIntrinsicHeight; draw uses a 48 dp slot for its own
     * layout.
     */
    public static final float ICON_SIZE = 58.0f;

    /**
     * Paddings are given in dp and stored in pixels, while the corner radius is used as given. The
     * defaults are a flat white fill and a fixed selected colour until the setters change them.
     */
    public EventItemDrawable(float a_Density, float a_PaddingHorizontal, float a_PaddingVertical,
            float a_CornerRadius) {
        super();
        mDensity = a_Density;
        mPaddingHorizontal = a_PaddingHorizontal * mDensity;
        mPaddingVertical = a_PaddingVertical * mDensity;
        mCornerRadius = a_CornerRadius;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setColor(Color.WHITE);
        setSelectedColor(0xFFFB9715);
    }

    /**
     * Scales the shared text sizes by the font density: at 1.5 the time is 27 px and the other
     * lines are 21 px. Calling it again restyles every instance.
     */
    public static void init(float a_FontDensity) {
        mPaintTime.setTextSize(18.0f * a_FontDensity);
        mPaintTime.setTypeface(Typeface.DEFAULT_BOLD);
        mPaintTime.setColor(0xFF000000);

        mPaintName.setTextSize(14.0f * a_FontDensity);
        mPaintName.setTypeface(Typeface.DEFAULT_BOLD);
        mPaintName.setColor(0xFF0291E1);

        mPaintText.setTextSize(14.0f * a_FontDensity);
        mPaintText.setTypeface(Typeface.DEFAULT);
        mPaintText.setColor(0xFF000000);

        mPaintDescription.setTextSize(14.0f * a_FontDensity);
        mPaintDescription.setTypeface(Typeface.DEFAULT);
        mPaintDescription.setColor(0xFF666666);
    }

    @Override
    protected boolean onStateChange(int[] a_NewState) {
        return true;
    }

    public void setPosY(int a_PosY) {
        this.mPosY = a_PosY;
    }

    /**
     * Setting both ends to one colour and clearing the shader returns the card to a flat fill,
     * which also undoes setLinearGradientColor.
     */
    public void setColor(int a_Color) {
        mLastColor = mFirstColor = a_Color;
        mPaint.setShader(null);
        mPaint.setColor(a_Color);
    }

    public void setSelectedColor(int a_Color) {
        mSelectedColor = a_Color;
        mSelectedPaint.setColor(a_Color);
    }

    /**
     * Only stores the two ends; draw builds the shader, which then overrides the colour of mPaint.
     */
    public void setLinearGradientColor(int a_FirstColor, int a_LastColor) {
        mFirstColor = a_FirstColor;
        mLastColor = a_LastColor;
    }

    public void setBitmap(Bitmap a_Bitmap) {
        this.mBitmap = a_Bitmap;
    }

    public void setImageBitmap(Bitmap a_Bitmap) {
        this.mImage = a_Bitmap;
    }

    public void setName(String a_Name, boolean a_First) {
        this.mName = a_Name;
        this.mNameFirst = a_First;
    }

    /**
     * String(char[], int, int) takes an offset and a count, so a_End is the number of characters
     * copied from a_Begin.
     */
    public void setName(char[] a_Name, int a_Begin, int a_End, boolean a_First) {
        this.mName = new String(a_Name, a_Begin, a_End);
        this.mNameFirst = a_First;
    }

    public String getName() {
        return mName;
    }

    public void setText(String a_Text) {
        this.mText = a_Text;
    }

    public String getText() {
        return mText;
    }

    public void setTime(String a_Time) {
        this.mTime = a_Time;
    }

    public void setDescription(String a_Description) {
        this.mDescription = a_Description;
    }

    /**
     * As with setName, a_End is passed as a character count, not an end index.
     */
    public void setDescription(char[] a_Description, int a_Begin, int a_End) {
        this.mDescription = new String(a_Description, a_Begin, a_End);
    }

    @Override
    public void draw(Canvas a_Canvas) {
        final Rect bounds = getBounds();
        RectF rectF = mRect;
        float y = mPosY;
        boolean displayText = true;
        // All sizes are dp times mDensity: a 5 dp image inset, a 48 dp icon slot, a text column 56
        // dp past the left padding, and line steps of 21 dp and 17 dp.
        float iconPadding = 5.0f * mDensity;
        float iconSize = 48.0f * mDensity;
        float iconPosX = iconSize + 8.0f * mDensity;
        float ySpace = 21.0f * mDensity;
        float yLine = 17.0f * mDensity;
        // Drawn copies: a text cut to fit these bounds leaves the stored one whole.
        String name = mName;
        String text = mText;
        String description = mDescription;


        // The gradient is built only when the two ends differ, and it stays on mPaint until
        // setColor.
        if (mFirstColor != mLastColor) {
            // Vertical gradient starting at y and ending at the padded bounds height; CLAMP keeps
            // the end colours beyond that span.
            mPaint.setShader(new LinearGradient(0, y, 0,
                    bounds.bottom - mPaddingVertical
                    - (bounds.top + mPaddingVertical),
                    mFirstColor, mLastColor, Shader.TileMode.CLAMP));
        }

        // The card is inset by the padding on every side, and its top moves down by mPosY.
        rectF.set(
                bounds.left + mPaddingHorizontal,
                bounds.top + mPaddingVertical + y,
                bounds.right - mPaddingHorizontal,
                bounds.bottom - mPaddingVertical);

        // Any one of these four states is enough to fill the card with the selected colour.
        int[] states = getState();
        boolean selection = false;
        for (int i = 0; i < states.length; i++) {
            if (states[i] == android.R.attr.state_checked
                    || states[i] == android.R.attr.state_pressed
                    || states[i] == android.R.attr.state_focused
                    || states[i] == android.R.attr.state_selected) {
                selection = true;
                break;
            }
        }

        if (selection) {
            a_Canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, mSelectedPaint);
        } else {
            a_Canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, mPaint);
        }

        // The badge bitmap sits at the bottom-right corner inside the padding.
        if (mBitmap != null) {
            float px = bounds.right - mPaddingHorizontal - mBitmap.getWidth();
            float py = bounds.bottom - mPaddingVertical - mBitmap.getHeight();
            a_Canvas.drawBitmap(mBitmap, px, py, null);
        }

        if (mImage != null) {
            // The image is placed from x 0 plus padding and inset, not from bounds.left, and it
            // moves down with mPosY.
            a_Canvas.drawBitmap(mImage, mPaddingHorizontal + iconPadding, mPaddingVertical + iconPadding + y, null);
        }

        if (mTime != null && mTime.length() > 0) {
            // This centres the time and first line against the image. At density 2 with padding 8,
            // a 96 px image and y 0, the result is 8 + 42 + (96 - 76) / 2 = 60. Without an image, the
            // 48 dp icon size stands for its height.
            y += mPaddingVertical + ySpace
                    + ((mImage != null ? mImage.getHeight() : iconSize) - (ySpace + yLine)) / 2;
            a_Canvas.drawText(mTime, mPaddingHorizontal + iconPosX, y, mPaintTime);
        }

        float textSize = 0.0f;
        // The name and text line sits one 17 dp step lower. The step is added once if either field
        // is present, even when there is no time line.
        if ((mName != null && mName.length() > 0) || (displayText && mText != null && mText.length() > 0)) {
            y += yLine;
        }

        // mNameFirst decides which field leads on the shared line; the other field follows after
        // the first plus a space and is cut to the room left.
        if (mNameFirst) {
            if (mName != null && mName.length() > 0) {
                textSize = mPaintName.measureText(mName);
                // Room for the line is the card width minus both paddings, the icon slot and the
                // text column. At density 2 with 16 px padding and right 720, that is 720 - 16 -
                // 96 - 16 - 112 = 480.
                float maxSize = bounds.right - mPaddingHorizontal - iconSize - mPaddingHorizontal
                        - iconPosX;
                // A leading name wider than the room is cut with "..." and stops the text from
                // being drawn.
                if (textSize > maxSize) {
                    float lSize = maxSize - mPaintName.measureText("...");
                    // Only the drawn name is shortened; the stored one stays whole.
                    name = getName(lSize);
                    a_Canvas.drawText(name, mPaddingHorizontal + iconPosX, y, mPaintName);
                    displayText = false;
                }
                a_Canvas.drawText(name, mPaddingHorizontal + iconPosX, y, mPaintName);
                // textSize still holds the uncut width here, so a cut name always fails this test.
                // Otherwise the text follows only if a "..." still fits, e.g. 200 + 20 < 480.
                if (textSize + mPaintName.measureText("...") < maxSize) {
                    // offset of the text drawn after the name
                    textSize = mPaintName.measureText(name) + mPaintName.measureText(" ");

                    if (mText != null && mText.length() > 0) {
                        float textWidth = mPaintText.measureText(mText);
                        maxSize = bounds.right - mPaddingHorizontal - iconSize - mPaddingHorizontal
                                - iconPosX;
                        if (textSize + textWidth > maxSize) {
                            // The text budget subtracts "..." as measured with the name paint, and
                            // getText keeps the longest prefix that fits after the name offset.
                            float lSize = maxSize - mPaintName.measureText("...");
                            text = getText(textSize, lSize);
                        }
                    }
                } else {
                    displayText = false;
                }
            }

            // With no name, textSize stays 0 and text is still the whole mText, drawn at the start
            // of the column.
            if (displayText && mText != null && mText.length() > 0) {
                a_Canvas.drawText(text, mPaddingHorizontal + iconPosX + textSize, y, mPaintText);
            }
        } else {
            // Mirror of the name-first branch with the roles swapped: the text leads and the name
            // follows.
            if (mText != null && mText.length() > 0) {
                textSize = mPaintText.measureText(mText);
                float maxSize = bounds.right - mPaddingHorizontal - iconSize - mPaddingHorizontal
                        - iconPosX;
                if (textSize > maxSize) {
                    float lSize = maxSize - mPaintText.measureText("...");
                    text = getText(lSize);
                    a_Canvas.drawText(text, mPaddingHorizontal + iconPosX, y, mPaintText);
                    displayText = false;
                }
                a_Canvas.drawText(text, mPaddingHorizontal + iconPosX, y, mPaintText);
                if (textSize + mPaintText.measureText("...") < maxSize) {
                    // offset of the name drawn after the text
                    textSize = mPaintText.measureText(text) + mPaintText.measureText(" ");

                    if (mName != null && mName.length() > 0) {
                        float nameWidth = mPaintName.measureText(mName);
                        maxSize = bounds.right - mPaddingHorizontal - iconSize - mPaddingHorizontal
                                - iconPosX;
                        if (textSize + nameWidth > maxSize) {
                            float lSize = maxSize - mPaintText.measureText("...");
                            name = getName(textSize, lSize);
                        }
                    }
                } else {
                    displayText = false;
                }
            }

            if (displayText && mName != null && mName.length() > 0) {
                a_Canvas.drawText(name, mPaddingHorizontal + iconPosX + textSize, y, mPaintName);
            }
        }

        // The description takes its own line one more step down and is cut on its own.
        if (mDescription != null && mDescription.length() > 0) {
            y += yLine;
            textSize = mPaintDescription.measureText(mDescription);
            float maxSize = bounds.right - mPaddingHorizontal - iconSize - mPaddingHorizontal
                    - iconPosX;
            if (textSize > maxSize) {
                float lSize = maxSize - mPaintDescription.measureText("...");
                description = getDescription(lSize);
            }
            a_Canvas.drawText(description, mPaddingHorizontal + iconPosX, y, mPaintDescription);
        }
    }

    /**
     * Scans prefixes from longest to shortest and returns the first one narrower than a_Max,
     * followed by "...". It returns "..." alone if no prefix fits, and it may measure once per
     * character.
     */
    private String getText(float a_Max) {
        int nbC = mText.length();
        for (int iC = nbC; iC > 0; iC--) {
            float w = mPaintText.measureText(mText, 0, iC);
            if (w < a_Max) {
                StringBuilder sb = new StringBuilder();
                sb.append(mText.substring(0, iC));
                sb.append("...");
                // truncated
                return sb.toString();
            }
        }
        return "...";
    }

    /**
     * Like getText(float), but the prefix must fit after the a_NamePlusText offset: with offset
     * 210 and a_Max 460, only a prefix narrower than 250 px is kept.
     */
    private String getText(float a_NamePlusText, float a_Max) {
        int nbC = mText.length();
        for (int iC = nbC; iC > 0; iC--) {
            float w = mPaintText.measureText(mText, 0, iC);
            if (a_NamePlusText + w < a_Max) {
                StringBuilder sb = new StringBuilder();
                sb.append(mText.substring(0, iC));
                sb.append("...");
                // truncated
                return sb.toString();
            }
        }
        return "...";
    }

    /**
     * Same prefix scan for the name, using the name paint.
     */
    private String getName(float a_Max) {
        int nbC = mName.length();
        for (int iC = nbC; iC > 0; iC--) {
            float w = mPaintName.measureText(mName, 0, iC);
            if (w < a_Max) {
                StringBuilder sb = new StringBuilder();
                sb.append(mName.substring(0, iC));
                sb.append("...");
                // truncated
                return sb.toString();
            }
        }
        return "...";
    }

    /**
     * Keeps the longest name prefix that fits after the a_TextPlusName offset, followed by "...".
     */
    private String getName(float a_TextPlusName, float a_Max) {
        int nbC = mName.length();
        for (int iC = nbC; iC > 0; iC--) {
            float w = mPaintName.measureText(mName, 0, iC);
            if (a_TextPlusName + w < a_Max) {
                StringBuilder sb = new StringBuilder();
                sb.append(mName.substring(0, iC));
                sb.append("...");
                // truncated
                return sb.toString();
            }
        }
        return "...";
    }

    /**
     * Same prefix scan for the description, using its own paint.
     */
    private String getDescription(float a_Max) {
        int nbC = mDescription.length();
        for (int iC = nbC; iC > 0; iC--) {
            float w = mPaintDescription.measureText(mDescription, 0, iC);
            if (w < a_Max) {
                StringBuilder sb = new StringBuilder();
                sb.append(mDescription.substring(0, iC));
                sb.append("...");
                // truncated
                return sb.toString();
            }
        }
        return "...";
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave pixels uncovered, so the drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and colour filters are ignored; the paints keep their own settings.
     */
    @Override
    public void setAlpha(int a_Alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter a_Cf) {
    }

    @Override
    public int getIntrinsicHeight() {
        // Height is the 58 dp icon plus both paddings, with 10 dp more when there is a description
        // and one extra pixel when there is not. At density 2 with 8 px padding, that is 116 + 20
        // + 16 = 152, or 116 + 16 + 1 = 133.
        if (mDescription != null && mDescription.length() > 0) {
            return (int) (ICON_SIZE * mDensity + 10.0f * mDensity + mPaddingVertical * 2.0f);
        }
        return (int) (ICON_SIZE * mDensity + mPaddingVertical * 2.0f) + 1;
    }

    @Override
    public boolean isStateful () {
        return true;
    }
}
