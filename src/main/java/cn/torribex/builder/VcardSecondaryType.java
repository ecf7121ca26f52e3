/*
 * Lists vCard type qualifiers such as HOME, WORK, CELL and FAX; declaration order fixes ordinal(),
 * with VST_HOME at 0.
 */
package cn.torribex.builder;

public enum VcardSecondaryType {
	VST_HOME,
	VST_WORK,
	VST_PREF,
	VST_VOICE,
	VST_FAX,
	VST_MSG,
	VST_CELL,
	VST_PAGER,
	VST_BBS,
	VST_MODEM,
	VST_CAR,
	VST_ISDN,
	VST_VIDEO,
	VST_PCS,
	VST_INTERNET,
	VST_X400,
	VST_X509,
	VST_PGP,
	VST_DOM,
	VST_INTL,
	VST_POSTAL,
	VST_PARCEL,
	VST_VOIP,
	VST_POC,
	VST_SWIS,
	
	VST_SPOUSE,
	VST_CHILD,
	VST_RADIO,
	VST_ASSISTANT,
	
	VST_ANNIVERSARY,
	VST_BIRTHDAY,
}
