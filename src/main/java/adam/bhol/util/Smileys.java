/*
 * Maps drawable resource IDs to the path or web address of the matching emoticon image, so a
 * caller holding a resource ID can look up the image reference for it. The constructor fills the
 * whole table, and because the class is itself a HashMap, each instance builds its own entries and
 * offers the usual map lookups. Values come in three forms: paths under an emoticons folder, bare
 * file names, and absolute HTTPS addresses. A consumer therefore has to cope with both relative
 * and absolute references.
 */
package adam.bhol.util;

import adam.bhol.R;

import java.util.HashMap;

public class Smileys extends HashMap<Integer, String> {
	
	/**
	 * Declared because HashMap is Serializable; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Delegates with an empty string, so both constructors produce the same table.
	 */
	public Smileys()
	{
		this("");
	}
	
	public Smileys(String linkUrl)
	{

		// Entries in this group keep the emoticons folder prefix in their value.
		put(R.drawable.blush, "emoticons/blush.gif");
		put(R.drawable.ch, "emoticons/ch.gif");
		put(R.drawable.cheer, "emoticons/cheer.gif");
		put(R.drawable.crying, "emoticons/crying.gif");

		// This group stores bare file names with no folder, unlike the groups before and after it.
		put(R.drawable.emangry, "emangry.gif");
		put(R.drawable.emcrook, "emcrook.gif");
		put(R.drawable.emcry, "emcry.gif");
		put(R.drawable.emdgust, "emdgust.gif");
		put(R.drawable.emdog, "emdog.gif");
		put(R.drawable.ememail, "ememail.gif");
		put(R.drawable.emembarrassed, "emembarrassed.gif");
		put(R.drawable.emfist, "emfist.gif");
		put(R.drawable.emgift, "emgift.gif");
		put(R.drawable.emlove, "emlove.gif");
		put(R.drawable.emmoon, "emmoon.gif");
		put(R.drawable.emnote, "emnote.gif");
		put(R.drawable.emphone, "emphone.gif");
		put(R.drawable.emphoto, "emphoto.gif");
		put(R.drawable.emrose, "emrose.gif");
		put(R.drawable.emrosesad, "emrosesad.gif");
		put(R.drawable.emsad, "emsad.gif");
		put(R.drawable.emsmile, "emsmile.gif");
		put(R.drawable.emsmiled, "emsmiled.gif");
		put(R.drawable.emsmileo, "emsmileo.gif");
		put(R.drawable.emsmilep, "emsmilep.gif");
		put(R.drawable.emstar, "emstar.gif");
		put(R.drawable.emtea, "emtea.gif");
		put(R.drawable.emteeth, "emteeth.gif");
		put(R.drawable.emthdown, "emthdown.gif");
		put(R.drawable.emthup, "emthup.gif");
		put(R.drawable.emunlove, "emunlove.gif");
		put(R.drawable.emvamp, "emvamp.gif");
		put(R.drawable.emwink, "emwink.gif");
		put(R.drawable.face1, "face1.gif");
		put(R.drawable.face2, "face2.gif");
		put(R.drawable.face22, "face22.gif");
		put(R.drawable.face8, "face8.gif");
		
		// The numbering has gaps (for example no face_06 or face_13), so only the IDs listed here
		// have entries, and get returns null for any other key.
		put(R.drawable.face_01, "emoticons/face_01.gif");
		put(R.drawable.face_02, "emoticons/face_02.gif");
		put(R.drawable.face_03, "emoticons/face_03.gif");
		put(R.drawable.face_04, "emoticons/face_04.gif");
		put(R.drawable.face_05, "emoticons/face_05.gif");
		put(R.drawable.face_07, "emoticons/face_07.gif");
		put(R.drawable.face_08, "emoticons/face_08.gif");
		put(R.drawable.face_09, "emoticons/face_09.gif");
		put(R.drawable.face_10, "emoticons/face_10.gif");
		put(R.drawable.face_11, "emoticons/face_11.gif");
		put(R.drawable.face_12, "emoticons/face_12.gif");
		put(R.drawable.face_16, "emoticons/face_16.gif");
		put(R.drawable.face_18, "emoticons/face_18.gif");
		put(R.drawable.face_20, "emoticons/face_20.gif");
		put(R.drawable.face_21, "emoticons/face_21.gif");
		put(R.drawable.face_22, "emoticons/face_22.gif");
		put(R.drawable.face_23, "emoticons/face_23.gif");
		put(R.drawable.face_24, "emoticons/face_24.gif");
		put(R.drawable.face_27, "emoticons/face_27.gif");
		put(R.drawable.face_29, "emoticons/face_29.gif");
		put(R.drawable.face_30, "emoticons/face_30.gif");
		put(R.drawable.face_31, "emoticons/face_31.gif");
		put(R.drawable.face_32, "emoticons/face_32.gif");
		put(R.drawable.face_33, "emoticons/face_33.gif");
		

		put(R.drawable.happy, "emoticons/happy.gif");
		put(R.drawable.heart, "emoticons/heart.gif");
		put(R.drawable.mad, "emoticons/mad.gif");
		// The value spells the file name with a capital O, so any case-sensitive lookup of that
		// file needs this exact spelling.
		put(R.drawable.o, "emoticons/O.gif");
		put(R.drawable.oneleg, "emoticons/oneleg.gif");
		put(R.drawable.onhead, "emoticons/onhead.gif");
		put(R.drawable.red, "emoticons/red.gif");
		put(R.drawable.sad, "emoticons/sad.gif");
		put(R.drawable.sad1, "emoticons/sad1.gif");
		put(R.drawable.smile, "emoticons/smile.gif");
		// Some values are absolute HTTPS addresses rather than relative paths, so no value can be
		// assumed to be relative.
		put(R.drawable.thumbsup, "https://bhol.co.il/bhol2017/2022219_1913524928_gif.gif");
		put(R.drawable.tongue, "emoticons/tongue.gif");
		put(R.drawable.tongue2, "https://bhol.co.il/bhol2017/2022219_1923122349_gif.gif");
		put(R.drawable.wink, "emoticons/wink.gif");
		put(R.drawable.yawn, "emoticons/yawn.gif");
		put(R.drawable.lol, "https://bhol.co.il/bhol2017/2022219_1932426345_gif.gif");
		// These last two entries point to PNG images rather than GIFs.
		put(R.drawable.troll, "https://www.bhol.co.il/bhol2017/2022219_193513835_png.png");
		put(R.drawable.notfeedtroll, "https://www.bhol.co.il/bhol2017/2022219_1942624509_png.png");
		
	}
}
