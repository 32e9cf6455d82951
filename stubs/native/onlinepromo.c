/*
 * Stand-in for the maker's native promo engine, libonlinepromo (not rebuilt here). It gives
 * uk.co.zalnovik.onlinepromo.HelperService what that engine gives, read from the promo file the
 * service downloads: one NAME::value per line.
 *
 *   NETHOST::<address of the next promo file>     ARTHOST::<address the banner art is under>
 *   REFRESH::<minutes between downloads>          ARTREFRESH::<minutes between art refreshes>
 *   ADNETWORK::<1 MoPub, otherwise AdMob>         SPMASK::, SPID::, SPALL::, OPOP::, SAPP1::, SAPP2:: <numbers>
 *   DELAY::<moments to let pass after a banner>   KILL::1 (the promo is withdrawn)
 *   BANNER::<moment>|<text>|<code>|<button>|<image>|<link>|<version>
 *
 * A banner is picked for the moment asked by the seed given, among the banners of that moment whose
 * game (the letter after '+' in the code) is not in the installed-apps string.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_LINES 128
#define MAX_TEXT 512
#define FIELDS 7

static char s_names[MAX_LINES][64];
static char s_values[MAX_LINES][MAX_TEXT];
static int s_lineCount = 0;
static char s_banner[FIELDS][MAX_TEXT];
static jint s_delays[5];

static const char *value(const char *aName)
{
	int i;
	for (i = 0; i < s_lineCount; i++)
	{
		if (strcmp(s_names[i], aName) == 0)
		{
			return s_values[i];
		}
	}
	return NULL;
}

static int intValue(const char *aName, int aDefault)
{
	const char *text = value(aName);
	return (text != NULL) ? atoi(text) : aDefault;
}

static jbyteArray bytes(JNIEnv *env, const char *aText)
{
	jsize length = (jsize)strlen(aText);
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)aText);
	return array;
}

static void cString(JNIEnv *env, jbyteArray aArray, char *aOut, int aSize)
{
	jsize length = (aArray != NULL) ? (*env)->GetArrayLength(env, aArray) : 0;
	if (length > aSize - 1)
	{
		length = aSize - 1;
	}
	if (length > 0)
	{
		(*env)->GetByteArrayRegion(env, aArray, 0, length, (jbyte *)aOut);
	}
	aOut[length] = 0;
}

// splits a banner's value into its fields; 0 when it has too few
static int splitBanner(const char *aValue, char aFields[FIELDS][MAX_TEXT])
{
	int field = 0;
	int length = 0;
	memset(aFields, 0, sizeof(char) * FIELDS * MAX_TEXT);
	for (; *aValue != 0; aValue++)
	{
		if (*aValue == '|')
		{
			if (++field == FIELDS)
			{
				return 0;
			}
			length = 0;
		}
		else if (length < MAX_TEXT - 1)
		{
			aFields[field][length++] = *aValue;
		}
	}
	return field == FIELDS - 1;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1ProcessPromoFile(JNIEnv *env, jobject self, jbyteArray aFilename)
{
	char path[1024];
	char line[MAX_TEXT + 64];
	FILE *file;
	cString(env, aFilename, path, sizeof(path));
	file = fopen(path, "r");
	if (file == NULL)
	{
		return 0;
	}
	s_lineCount = 0;
	while (s_lineCount < MAX_LINES && fgets(line, sizeof(line), file) != NULL)
	{
		char *separator = strstr(line, "::");
		line[strcspn(line, "\r\n")] = 0;
		if (separator == NULL || separator - line >= 64)
		{
			continue;
		}
		*separator = 0;
		strcpy(s_names[s_lineCount], line);
		strncpy(s_values[s_lineCount], separator + 2, MAX_TEXT - 1);
		s_values[s_lineCount][MAX_TEXT - 1] = 0;
		s_lineCount++;
	}
	fclose(file);
	if (s_lineCount == 0)
	{
		return 0;
	}
	return (intValue("KILL", 0) != 0) ? 2 : 1;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetTimeBeforeRefresh(JNIEnv *env, jobject self)
{
	return intValue("REFRESH", 0);
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetTimeBeforeRefreshGraphics(JNIEnv *env, jobject self)
{
	return intValue("ARTREFRESH", 0);
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetAdNetwork(JNIEnv *env, jobject self, jint aAdSupport, jint aCallingApp)
{
	return intValue("ADNETWORK", 2);
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetNetHost(JNIEnv *env, jobject self)
{
	const char *host = value("NETHOST");
	return bytes(env, (host != NULL) ? host : "");
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetGraphicHost(JNIEnv *env, jobject self)
{
	const char *host = value("ARTHOST");
	return bytes(env, (host != NULL) ? host : "");
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetParameter(JNIEnv *env, jobject self, jbyteArray aName)
{
	char name[64];
	char *separator;
	cString(env, aName, name, sizeof(name));
	separator = strstr(name, "::");
	if (separator != NULL)
	{
		*separator = 0;
	}
	return intValue(name, -1);
}

// true when the banner's game (the letter after '+' in its code) is installed, paid or free
static int gameInstalled(const char *aCode, const char *aInstalled)
{
	if (aCode[0] != '+' || aCode[1] == 0)
	{
		return 0;
	}
	return strchr(aInstalled, tolower((unsigned char)aCode[1])) != NULL || strchr(aInstalled, toupper((unsigned char)aCode[1])) != NULL;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner(JNIEnv *env, jobject self, jint aSeed, jint aAppID, jint aStoreID, jint aMomentID, jintArray aMomentDelays, jbyteArray aInstalledApps)
{
	char installed[256];
	char fields[FIELDS][MAX_TEXT];
	int candidates[MAX_LINES];
	int count = 0;
	int i;
	memset(s_delays, 0, sizeof(s_delays));
	if (aMomentDelays != NULL)
	{
		jsize length = (*env)->GetArrayLength(env, aMomentDelays);
		(*env)->GetIntArrayRegion(env, aMomentDelays, 0, (length < 5) ? length : 5, s_delays);
	}
	cString(env, aInstalledApps, installed, sizeof(installed));
	if (aMomentID < 1 || aMomentID > 4)
	{
		return 0;
	}
	if (s_delays[aMomentID - 1] > 0)
	{
		s_delays[aMomentID - 1]--; // this moment passes without a banner
		return 0;
	}
	for (i = 0; i < s_lineCount; i++)
	{
		if (strcmp(s_names[i], "BANNER") == 0 && splitBanner(s_values[i], fields) && atoi(fields[0]) == aMomentID && !gameInstalled(fields[2], installed))
		{
			candidates[count++] = i;
		}
	}
	if (count == 0)
	{
		return 0;
	}
	i = candidates[(unsigned int)aSeed % (unsigned int)count];
	splitBanner(s_values[i], s_banner);
	s_delays[aMomentID - 1] = intValue("DELAY", 0);
	s_delays[4] = i;
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Text(JNIEnv *env, jobject self)
{
	return bytes(env, s_banner[1]);
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Code(JNIEnv *env, jobject self)
{
	return bytes(env, s_banner[2]);
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Button(JNIEnv *env, jobject self)
{
	return bytes(env, s_banner[3]);
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Image(JNIEnv *env, jobject self)
{
	return bytes(env, s_banner[4]);
}

JNIEXPORT jbyteArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Link(JNIEnv *env, jobject self)
{
	return bytes(env, s_banner[5]);
}

JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Delays(JNIEnv *env, jobject self)
{
	jintArray array = (*env)->NewIntArray(env, 5);
	(*env)->SetIntArrayRegion(env, array, 0, 5, s_delays);
	return array;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Version(JNIEnv *env, jobject self)
{
	return atoi(s_banner[6]);
}
