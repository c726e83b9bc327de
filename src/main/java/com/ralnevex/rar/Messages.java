/*
 * Turns numeric codes into display text for error, message, wait and event notifications. Each
 * constant's declaration position is its numeric code, and getMsgStr looks that position up in a
 * cached copy of values() and switches on the constant it finds. Most cases fill a resource string
 * from st with entries from args or numbers; a few return an argument as is or an empty string.
 * Codes past the end of the table, and constants with no case, yield null.
 */
package com.ralnevex.rar;

import static com.ralnevex.rar.StrF.st;

import com.gpt.winrar.R;

public enum Messages
{
	// *** UIERROR_ group
	UIERROR_SYSERRMSG,
	UIERROR_GENERALERRMSG,
	UIERROR_INCERRCOUNT,
	UIERROR_CHECKSUM,
	UIERROR_CHECKSUMENC,
	UIERROR_CHECKSUMPACKED,
	UIERROR_BADPSW,
	UIERROR_MEMORY,

	UIERROR_FILEOPEN,
	UIERROR_FILECREATE,
	UIERROR_FILECLOSE,
	UIERROR_FILESEEK,
	UIERROR_FILEREAD,
	UIERROR_FILEWRITE,
	UIERROR_FILEDELETE,
	UIERROR_FILERENAME,
	UIERROR_FILEATTR,
	UIERROR_FILECOPY,
	UIERROR_FILECOPYHINT,

	UIERROR_DIRCREATE,
	UIERROR_SLINKCREATE,
	UIERROR_HLINKCREATE,
	UIERROR_NEEDADMIN,

	UIERROR_ARCBROKEN,
	UIERROR_HEADERBROKEN,
	UIERROR_MHEADERBROKEN,
	UIERROR_FHEADERBROKEN,
	UIERROR_SUBHEADERBROKEN,
	UIERROR_SUBHEADERUNKNOWN,
	UIERROR_SUBHEADERDATABROKEN,
	UIERROR_RRDAMAGED,

	UIERROR_UNKNOWNMETHOD,
	UIERROR_UNKNOWNENCMETHOD,
	UIERROR_RENAMING,
	UIERROR_NEWERRAR,
	UIERROR_NOTSFX,
	UIERROR_OLDTOSFX,
	UIERROR_WRONGSFXVER,
	UIERROR_ALREADYENC,

	UIERROR_SYNCSCAN,
	UIERROR_DICTOUTMEM,
	UIERROR_USESMALLERDICT,
	UIERROR_MODIFYUNKNOWN,
	UIERROR_MODIFYOLD,
	UIERROR_MODIFYLOCKED,
	UIERROR_MODIFYVOLUME,
	UIERROR_NOTVOLUME,
	UIERROR_NOTFIRSTVOLUME,

	UIERROR_RECVOLLIMIT,
	UIERROR_RECVOLDIFFSETS,
	UIERROR_RECVOLALLEXIST,
	UIERROR_RECVOLFOUND,
	UIERROR_RECONSTRUCTING,
	UIERROR_RECVOLCANNOTFIX,

	UIERROR_OPFAILED,
	UIERROR_UNEXPEOF,
	UIERROR_BADARCHIVE,
	UIERROR_CMTBROKEN,
	UIERROR_INVALIDNAME,
	UIERROR_NEWRARFORMAT,
	UIERROR_NOTSUPPORTED,
	UIERROR_ENCRNOTSUPPORTED,
	UIERROR_RARZIPONLY,
	UIERROR_REPAIROLDFORMAT,
	UIERROR_NOFILESREPAIRED,
	UIERROR_NOFILESTOADD,
	UIERROR_NOFILESTODELETE,
	UIERROR_NOFILESTOEXTRACT,
	UIERROR_MISSINGVOL,
	UIERROR_NEEDPREVVOL,
	UIERROR_UNKNOWNEXTRA,
	UIERROR_NTFSREQUIRED,
	UIERROR_ZIPVOLSFX,
	UIERROR_FILERO,
	UIERROR_TOOLARGESFX,
	UIERROR_EMAIL,
	UIERROR_ACLGET,
	UIERROR_ACLBROKEN,
	UIERROR_ACLUNKNOWN,
	UIERROR_ACLSET,
	UIERROR_STREAMBROKEN,
	UIERROR_STREAMUNKNOWN,
	UIERROR_INCOMPATSWITCH,
	UIERROR_PATHTOOLONG,
	UIERROR_DIRSCAN,
	UIERROR_UOWNERGET,
	UIERROR_UOWNERBROKEN,
	UIERROR_UOWNERGETOWNERID,
	UIERROR_UOWNERGETGROUPID,
	UIERROR_UOWNERSET,
	UIERROR_ULINKREAD,
	UIERROR_ULINKEXIST,

	// *** UIMSG_ group
	UIMSG_FIRST,
	UIMSG_STRING,
	UIMSG_BUILD,
	UIMSG_RRSEARCH,
	UIMSG_RRFOUND,
	UIMSG_RRNOTFOUND,
	UIMSG_RRDAMAGED,
	UIMSG_BLOCKSRECOVERED,
	UIMSG_COPYINGDATA,
	UIMSG_AREADAMAGED,
	UIMSG_SECTORDAMAGED,
	UIMSG_SECTORRECOVERED,
	UIMSG_SECTORNOTRECOVERED,
	UIMSG_FOUND,
	UIMSG_CORRECTINGNAME,
	UIMSG_BADARCHIVE,
	UIMSG_CREATING,
	UIMSG_RENAMING,
	UIMSG_RECVOLCALCCHECKSUM,
	UIMSG_RECVOLFOUND,
	UIMSG_RECVOLMISSING,
	UIMSG_MISSINGVOL,
	UIMSG_RECONSTRUCTING,
	UIMSG_CHECKSUM,
	UIMSG_FAT32SIZE,

	// *** UIWAIT_ group
	UIWAIT_FIRST,
	/**
	 * Like UIMSG_FIRST and UIEVENT_FIRST, the UIWAIT_FIRST constant just above takes up a code but
	 * has no case in getMsgStr. Passing its code therefore returns null.
	 */
	UIWAIT_DISKFULLNEXT,
	UIWAIT_FCREATEERROR,

	// *** UIEVENT_ group
	UIEVENT_FIRST,
	UIEVENT_SEARCHDUPFILES,
	UIEVENT_CLEARATTRSTART,
	UIEVENT_CLEARATTRFILE,
	UIEVENT_DELADDEDSTART,
	UIEVENT_DELADDEDFILE,
	UIEVENT_FILESFOUND,
	UIEVENT_ERASEDISK,
	UIEVENT_FILESUMSTART,
	UIEVENT_FILESUMPROGRESS,
	UIEVENT_FILESUMEND,
	UIEVENT_PROTECTSTART,
	UIEVENT_PROTECTEND,
	UIEVENT_TESTADDEDSTART,
	UIEVENT_TESTADDEDEND,
	UIEVENT_RRTESTINGSTART,
	UIEVENT_RRTESTINGEND,
	UIEVENT_NEWARCHIVE,
	UIEVENT_NEWREVFILE,
	/**
	 * INSTANCE is the last constant, so its code is the highest in the table, and getMsgStr
	 * returns null for it. getMsgStr reads no per-constant state, so it gives the same text
	 * whichever constant it is called on.
	 */
	INSTANCE;

	/**
	 * values() is called once here and the array is reused on every lookup. Its indices match the
	 * codes described above.
	 */
	private static Messages[]	msgArray	= values();
	/**
	 * This prefix is public, static and not final. It is prepended to UIERROR_SYSERRMSG text and
	 * to both sector-recovery messages, so reassigning it changes all of them from then on.
	 */
	public static String SYS_ERR_PREFIX="• ";
	public static Messages getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the upper bound is checked, so codes must be non-negative. A code equal to or greater
	 * than the number of constants returns null instead of throwing.
	 */
	Messages getItem(int n){
		return n>=msgArray.length? null : msgArray[n];
	}
	
	/**
	 * Each case reads fixed positions in args and numbers, so the caller must supply arrays long
	 * enough for that code. For example, UIERROR_FILERENAME reads args[1] and args[2], so args
	 * needs at least 3 entries. Constants without a case, such as UIERROR_INCERRCOUNT, fall to
	 * default and return null, as does a code past the end of the table.
	 */
	public String getMsgStr(int code, String[] args, int[] numbers){
		String msg = null;
		// The null check must run before the switch, because switching on a null enum value throws
		// NullPointerException.
		if (getItem(code)==null)
			return msg;
		switch(getItem(code)){
		// The two general-message codes pass args[0] through with a fixed prefix and no resource
		// lookup.
		case UIERROR_SYSERRMSG: msg = SYS_ERR_PREFIX+args[0]; break;
		case UIERROR_GENERALERRMSG: msg = "! "+args[0]; break;
		// Many UIERROR_ cases read args[1], not args[0]. The same resource is filled from args[0]
		// by UIMSG_CHECKSUM, so the index depends on the code, not on the resource.
		case UIERROR_CHECKSUM: msg = String.format(st(R.string.error_checksum),args[1]);break;
		case UIERROR_CHECKSUMENC: msg = String.format(st(R.string.error_checksum_enc),args[1]);break;
		case UIERROR_CHECKSUMPACKED: msg = String.format(st(R.string.error_checksum_packed),args[0]);break;
		case UIERROR_BADPSW: msg = String.format(st(R.string.error_bad_psw),args[0]);break;
		case UIERROR_MEMORY: msg = st(R.string.error_out_of_memory);break;
		
		case UIERROR_FILEOPEN: msg = String.format(st(R.string.error_file_open),args[1]);break;
		case UIERROR_FILECREATE: msg = String.format(st(R.string.error_file_create),args[1]);break;
		case UIERROR_FILECLOSE: msg = String.format(st(R.string.error_file_close),args[0]);break;
		case UIERROR_FILESEEK: msg = String.format(st(R.string.error_file_seek),args[0]);break;
		case UIERROR_FILEREAD: msg = String.format(st(R.string.error_file_read),args[1]);break;
		case UIERROR_FILEWRITE: msg = String.format(st(R.string.error_file_write),args[1]);break;
		case UIERROR_FILEDELETE: msg = String.format(st(R.string.error_file_delete),args[1]);break;
		// This resource takes two values, filled in order from args[1] and args[2].
		case UIERROR_FILERENAME: msg = String.format(st(R.string.error_file_rename),args[1],args[2]);break;
		case UIERROR_FILECOPY: msg = String.format(st(R.string.error_file_copy),args[1], args[2]);break;
		case UIERROR_FILECOPYHINT: msg = st(R.string.error_file_copy_hint);break;
		
		case UIERROR_DIRCREATE: msg = String.format(st(R.string.error_folder_create),args[1]);break;
		case UIERROR_SLINKCREATE: msg = String.format(st(R.string.error_symlink_create),args[1]);break;
		case UIERROR_HLINKCREATE: msg = String.format(st(R.string.error_hardlink_create),args[0]);break;
		
		case UIERROR_ARCBROKEN: msg = String.format(st(R.string.error_arc_broken),args[0]);break;
		case UIERROR_HEADERBROKEN: msg = st(R.string.error_header_broken);break;
		case UIERROR_MHEADERBROKEN: msg = st(R.string.error_main_header_broken);break;
		case UIERROR_FHEADERBROKEN: msg = st(R.string.error_file_header_broken);break;
		case UIERROR_SUBHEADERBROKEN: msg = st(R.string.error_subheader_broken);break;
		case UIERROR_SUBHEADERUNKNOWN: msg = st(R.string.error_subheader_unknown);break;
		case UIERROR_SUBHEADERDATABROKEN: msg = String.format(st(R.string.error_subheader_data_broken),args[1]);break;
		case UIERROR_RRDAMAGED: msg = st(R.string.error_rr_broken);break;
		
		case UIERROR_UNKNOWNMETHOD: msg = String.format(st(R.string.error_unknown_method),args[1]);break;
		case UIERROR_UNKNOWNENCMETHOD: msg = String.format(st(R.string.error_unknown_enc_method),args[1]);break;
		// This case shares msg_renaming with UIMSG_RENAMING but reads args[1] and args[2], whereas
		// UIMSG_RENAMING reads args[0] and args[1].
		case UIERROR_RENAMING: msg = String.format(st(R.string.msg_renaming),args[1],args[2]);break;
		case UIERROR_NEWERRAR: msg = st(R.string.error_newer_rar);break;
		case UIERROR_ALREADYENC: msg = st(R.string.error_already_enc);break;
		
		case UIERROR_SYNCSCAN: msg = st(R.string.error_sync_scan);break;
		// The int entries are boxed to Integer when passed to String.format. For example, numbers
		// {512, 256} fill the first and second placeholders with 512 and 256.
		case UIERROR_DICTOUTMEM: msg = String.format(st(R.string.error_dict_memory), numbers[0], numbers[1]);break;
		case UIERROR_USESMALLERDICT: msg = st(R.string.error_use_smaller_dict);break;
		case UIERROR_MODIFYUNKNOWN: msg = String.format(st(R.string.error_modify_unknown),args[1]);break;
		case UIERROR_MODIFYOLD: msg = String.format(st(R.string.error_modify_old),args[0]);break;
		case UIERROR_MODIFYLOCKED: msg = String.format(st(R.string.error_modify_locked),args[0]);break;
		case UIERROR_MODIFYVOLUME: msg = String.format(st(R.string.error_modify_volume),args[0]);break;
		case UIERROR_NOTVOLUME: msg = String.format(st(R.string.error_not_volume),args[0]);break;
		case UIERROR_NOTFIRSTVOLUME: msg = String.format(st(R.string.error_not_first_volume),args[0]);break;
		
		// Codes that take a count read it from numbers[0] and ignore args entirely, so args may be
		// any array here.
		case UIERROR_RECVOLLIMIT: msg = String.format(st(R.string.error_recvol_limit),numbers[0]);break;
		case UIERROR_RECVOLDIFFSETS: msg = String.format(st(R.string.error_recvol_diffsets),args[0],args[1]);break;
		case UIERROR_RECVOLALLEXIST: msg = st(R.string.error_nothing_to_reconstruct);break;
		// This error code formats the same resource as UIMSG_RECVOLFOUND, giving identical text
		// for the same count.
		case UIERROR_RECVOLFOUND:msg = String.format(st(R.string.msg_recvol_found),numbers[0]);break;
		case UIERROR_RECONSTRUCTING: msg = st(R.string.msg_reconstructing);break;
		case UIERROR_RECVOLCANNOTFIX: msg = st(R.string.error_reconst_impossible);break;
		case UIERROR_OPFAILED: msg = st(R.string.error_operation_failed);break;
		case UIERROR_UNEXPEOF: msg = st(R.string.error_unexp_eof);break;
		case UIERROR_BADARCHIVE: msg = String.format(st(R.string.error_bad_archive),args[0]);break;
		case UIERROR_CMTBROKEN: msg = st(R.string.error_cmt_broken);break;
		case UIERROR_INVALIDNAME: msg = String.format(st(R.string.error_invalid_name),args[1] );break;
		case UIERROR_NEWRARFORMAT: msg = st(R.string.error_new_rar_format);break;
		case UIERROR_NOTSUPPORTED: msg = String.format(st(R.string.error_not_supported),args[1]);break;
		case UIERROR_ENCRNOTSUPPORTED: msg = String.format(st(R.string.error_encryption_not_supported),args[1]);break;
		case UIERROR_RARZIPONLY: msg = st(R.string.error_rar_zip_only);break;
		case UIERROR_REPAIROLDFORMAT: msg = st(R.string.error_repair_old_format);break;
		case UIERROR_NOFILESREPAIRED: msg = st(R.string.error_no_files_repaired);break;
		case UIERROR_NOFILESTOADD: msg = st(R.string.error_no_files_to_add);break;
		case UIERROR_NOFILESTODELETE: msg = st(R.string.error_no_files_to_delete);break;
		case UIERROR_NOFILESTOEXTRACT: msg = st(R.string.error_no_files_to_extract);break;
		case UIERROR_MISSINGVOL : msg = String.format(st(R.string.error_missing_vol),args[0]);break;
		case UIERROR_NEEDPREVVOL : msg = String.format(st(R.string.error_need_prev_vol),args[1]);break;
		case UIERROR_UNKNOWNEXTRA: msg = String.format(st(R.string.error_unknown_extra),args[1]);break;
		// The three arguments are joined into one string before formatting, so the resource gets a
		// single value. For example, "a", "/b" and "/c" become "a/b/c". A null element is joined
		// as the text "null".
		case UIERROR_PATHTOOLONG: msg = String.format(st(R.string.error_path_too_long),args[0]+args[1]+args[2]);break;
		case UIERROR_DIRSCAN: msg = String.format(st(R.string.error_dir_scan),args[0]);break;
		// The text is args[0] unchanged, so a null there is returned as null, the same result as
		// an unhandled code.
		case UIMSG_STRING : 
			msg=args[0];
			break;
		case UIMSG_BUILD :
			msg=String.format(st(R.string.msg_building),args[0]);
			break;
		case UIMSG_RRSEARCH: msg = st(R.string.msg_rr_search);break;
		case UIMSG_RRFOUND: msg = st(R.string.msg_rr_found);break;
		case UIMSG_RRNOTFOUND: msg = st(R.string.msg_rr_not_found);break;
		// This message code reuses the error resource of UIERROR_RRDAMAGED.
		case UIMSG_RRDAMAGED: msg = st(R.string.error_rr_broken);break;
		case UIMSG_BLOCKSRECOVERED: msg = String.format(st(R.string.msg_blocks_recovered),numbers[0]);break;
		case UIMSG_COPYINGDATA: msg = st(R.string.msg_copying_data);break;
		// The damaged-area and damaged-sector texts each take three numbers, so numbers needs at
		// least three entries.
		case UIMSG_AREADAMAGED: msg = String.format(st(R.string.msg_area_damaged),numbers[0],numbers[1],numbers[2]);break;
		case UIMSG_SECTORDAMAGED: msg = String.format(st(R.string.msg_sector_damaged),numbers[0],numbers[1],numbers[2]);break;
		// Sector results carry the same prefix as system error lines.
		case UIMSG_SECTORRECOVERED: msg = SYS_ERR_PREFIX+st(R.string.msg_sector_recovered);break;
		case UIMSG_SECTORNOTRECOVERED: msg = SYS_ERR_PREFIX+st(R.string.msg_sector_not_recovered);break;
		case UIMSG_FOUND: msg = String.format(st(R.string.msg_found),args[0]);break;
		case UIMSG_CORRECTINGNAME: msg = st(R.string.msg_correcting_name);break;
		// Same resource and argument as UIERROR_BADARCHIVE, so both codes give identical text.
		case UIMSG_BADARCHIVE:	msg = String.format(st(R.string.error_bad_archive),args[0]);break;
		case UIMSG_CREATING: msg = String.format(st(R.string.msg_creating),args[0]);break;
		case UIMSG_RENAMING: msg = String.format(st(R.string.msg_renaming),args[0],args[1]);break;
		case UIMSG_RECVOLCALCCHECKSUM: msg = st(R.string.msg_recvol_calc_checksum);break;
		case UIMSG_RECVOLFOUND: msg = String.format(st(R.string.msg_recvol_found),numbers[0]);break;
		case UIMSG_RECVOLMISSING: msg = String.format(st(R.string.msg_recvol_missing),numbers[0]);break;
		case UIMSG_MISSINGVOL: msg = String.format(st(R.string.msg_cannot_find_volume),args[0]);break;
		case UIMSG_RECONSTRUCTING: msg = st(R.string.msg_reconstructing);break;
		case UIMSG_CHECKSUM:msg = String.format(st(R.string.error_checksum),args[0]);break;
		
		case UIWAIT_DISKFULLNEXT: msg = st(R.string.msg_media_full_next);break;
		// This shares the resource of UIERROR_FILECREATE but reads the file name from args[0]
		// instead of args[1].
		case UIWAIT_FCREATEERROR: msg = String.format(st(R.string.error_file_create),args[0]);break;
		
		case UIEVENT_SEARCHDUPFILES: msg = st(R.string.msg_search_duplicate_files);break;
		case UIEVENT_DELADDEDSTART : msg = st(R.string.deleting);break;
		// The added file's text is returned raw from args[0], with no resource lookup.
		case UIEVENT_DELADDEDFILE :msg = args[0];break;
		case UIEVENT_FILESFOUND :msg = String.format(st(R.string.msg_files_found),numbers[0]);break;
		// Start and end events return an empty string rather than null. That separates a known
		// event with no text from a code that has no case.
		case UIEVENT_FILESUMSTART: msg = "";break;
		case UIEVENT_FILESUMPROGRESS: msg = String.format(st(R.string.msg_calc_checksum),numbers[0]);break;
		case UIEVENT_FILESUMEND : msg = "";break;
		case UIEVENT_PROTECTSTART : msg = st(R.string.rr_adding);break;
		case UIEVENT_PROTECTEND : msg = "";break;
		case UIEVENT_TESTADDEDSTART:msg ="";break;
		case UIEVENT_TESTADDEDEND:msg = "";break;
		case UIEVENT_RRTESTINGSTART:msg = st(R.string.rr_testing);break;
		case UIEVENT_RRTESTINGEND: msg = "";break;
		// This branch catches constants with no case, including UIERROR_INCERRCOUNT,
		// UIERROR_NOTSFX, UIEVENT_CLEARATTRSTART, the _FIRST markers and INSTANCE.
		default:
			msg = null;
		}
		return msg; 
	}
}
