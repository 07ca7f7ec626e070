/**
 * Declares eleven groups of byte constants, GROUP1 to GROUP11, and every constant's value equals
 * the number after its underscore, so GROUP3_7 is 7. The groups reuse the same small numbers, so a
 * value alone does not tell which group it came from, and it should be compared only against
 * constants of its own group. All values lie between 0 and 16, well inside the byte range.
 */
class Constants
{
	/**
	 * Group 1 runs from 0 to 16, seventeen constants; a new member needs its own declaration here,
	 * with its value kept equal to its suffix.
	 */
	static final byte GROUP1_0 = 0;
	static final byte GROUP1_1 = 1;
	static final byte GROUP1_2 = 2;
	static final byte GROUP1_3 = 3;
	static final byte GROUP1_4 = 4;
	static final byte GROUP1_5 = 5;
	static final byte GROUP1_6 = 6;
	static final byte GROUP1_7 = 7;
	static final byte GROUP1_8 = 8;
	static final byte GROUP1_9 = 9;
	static final byte GROUP1_10 = 10;
	static final byte GROUP1_11 = 11;
	static final byte GROUP1_12 = 12;
	static final byte GROUP1_13 = 13;
	static final byte GROUP1_14 = 14;
	static final byte GROUP1_15 = 15;
	static final byte GROUP1_16 = 16;
	
	/**
	 * Group 2 runs from 0 to 10, the same span as groups 3, 7, 8, 9 and 10 below.
	 */
	static final byte GROUP2_0 = 0;
	static final byte GROUP2_1 = 1;
	static final byte GROUP2_2 = 2;
	static final byte GROUP2_3 = 3;
	static final byte GROUP2_4 = 4;
	static final byte GROUP2_5 = 5;
	static final byte GROUP2_6 = 6;
	static final byte GROUP2_7 = 7;
	static final byte GROUP2_8 = 8;
	static final byte GROUP2_9 = 9;
	static final byte GROUP2_10 = 10;
	
	static final byte GROUP3_0 = 0;
	static final byte GROUP3_1 = 1;
	static final byte GROUP3_2 = 2;
	static final byte GROUP3_3 = 3;
	static final byte GROUP3_4 = 4;
	static final byte GROUP3_5 = 5;
	static final byte GROUP3_6 = 6;
	static final byte GROUP3_7 = 7;
	static final byte GROUP3_8 = 8;
	static final byte GROUP3_9 = 9;
	static final byte GROUP3_10 = 10;
	
	/**
	 * Groups 4, 5 and 6 have only two members, 0 and 1, so any value above 1 lies outside them.
	 */
	static final byte GROUP4_0 = 0;
	static final byte GROUP4_1 = 1;
	
	static final byte GROUP5_0 = 0;
	static final byte GROUP5_1 = 1;
	
	static final byte GROUP6_0 = 0;
	static final byte GROUP6_1 = 1;
	
	static final byte GROUP7_0 = 0;
	static final byte GROUP7_1 = 1;
	static final byte GROUP7_2 = 2;
	static final byte GROUP7_3 = 3;
	static final byte GROUP7_4 = 4;
	static final byte GROUP7_5 = 5;
	static final byte GROUP7_6 = 6;
	static final byte GROUP7_7 = 7;
	static final byte GROUP7_8 = 8;
	static final byte GROUP7_9 = 9;
	static final byte GROUP7_10 = 10;
	
	static final byte GROUP8_0 = 0;
	static final byte GROUP8_1 = 1;
	static final byte GROUP8_2 = 2;
	static final byte GROUP8_3 = 3;
	static final byte GROUP8_4 = 4;
	static final byte GROUP8_5 = 5;
	static final byte GROUP8_6 = 6;
	static final byte GROUP8_7 = 7;
	static final byte GROUP8_8 = 8;
	static final byte GROUP8_9 = 9;
	static final byte GROUP8_10 = 10;
	
	static final byte GROUP9_0 = 0;
	static final byte GROUP9_1 = 1;
	static final byte GROUP9_2 = 2;
	static final byte GROUP9_3 = 3;
	static final byte GROUP9_4 = 4;
	static final byte GROUP9_5 = 5;
	static final byte GROUP9_6 = 6;
	static final byte GROUP9_7 = 7;
	static final byte GROUP9_8 = 8;
	static final byte GROUP9_9 = 9;
	static final byte GROUP9_10 = 10;
	
	static final byte GROUP10_0 = 0;
	static final byte GROUP10_1 = 1;
	static final byte GROUP10_2 = 2;
	static final byte GROUP10_3 = 3;
	static final byte GROUP10_4 = 4;
	static final byte GROUP10_5 = 5;
	static final byte GROUP10_6 = 6;
	static final byte GROUP10_7 = 7;
	static final byte GROUP10_8 = 8;
	static final byte GROUP10_9 = 9;
	static final byte GROUP10_10 = 10;
	
	/**
	 * Group 11 has the same 0 to 16 span as group 1, but GROUP11_n and GROUP1_n are separate names
	 * for the same byte, so changing one leaves the other as it is.
	 */
	static final byte GROUP11_0 = 0;
	static final byte GROUP11_1 = 1;
	static final byte GROUP11_2 = 2;
	static final byte GROUP11_3 = 3;
	static final byte GROUP11_4 = 4;
	static final byte GROUP11_5 = 5;
	static final byte GROUP11_6 = 6;
	static final byte GROUP11_7 = 7;
	static final byte GROUP11_8 = 8;
	static final byte GROUP11_9 = 9;
	static final byte GROUP11_10 = 10;
	static final byte GROUP11_11 = 11;
	static final byte GROUP11_12 = 12;
	static final byte GROUP11_13 = 13;
	static final byte GROUP11_14 = 14;
	static final byte GROUP11_15 = 15;
	static final byte GROUP11_16 = 16;
	
}
