package com.google.firebase.icing;

public final class R {
  private R() {}

  public static final class attr {
    public static final int allowShortcuts = 2130968618;
    public static final int contentProviderUri = 2130968804;
    public static final int corpusId = 2130968820;
    public static final int corpusVersion = 2130968821;
    public static final int defaultIntentAction = 2130968845;
    public static final int defaultIntentActivity = 2130968846;
    public static final int defaultIntentData = 2130968847;
    public static final int documentMaxAgeSecs = 2130968861;
    public static final int featureType = 2130968927;
    public static final int indexPrefixes = 2130968999;
    public static final int inputEnabled = 2130969006;
    public static final int noIndex = 2130969197;
    public static final int paramName = 2130969218;
    public static final int paramValue = 2130969219;
    public static final int perAccountTemplate = 2130969227;
    public static final int schemaOrgProperty = 2130969266;
    public static final int schemaOrgType = 2130969267;
    public static final int searchEnabled = 2130969272;
    public static final int searchLabel = 2130969275;
    public static final int sectionContent = 2130969277;
    public static final int sectionFormat = 2130969278;
    public static final int sectionId = 2130969279;
    public static final int sectionType = 2130969280;
    public static final int sectionWeight = 2130969281;
    public static final int semanticallySearchable = 2130969287;
    public static final int settingsDescription = 2130969288;
    public static final int sourceClass = 2130969311;
    public static final int subsectionSeparator = 2130969338;
    public static final int toAddressesSection = 2130969444;
    public static final int trimmable = 2130969472;
    public static final int userInputSection = 2130969476;
    public static final int userInputTag = 2130969477;
    public static final int userInputValue = 2130969478;

    private attr() {}
  }

  public static final class id {
    public static final int contact = 2131296391;
    public static final int date = 2131296418;
    public static final int demote_common_words = 2131296425;
    public static final int demote_rfc822_hostnames = 2131296426;
    public static final int email = 2131296455;
    public static final int html = 2131296497;
    public static final int icon_uri = 2131296501;
    public static final int index_entity_types = 2131296514;
    public static final int instant_message = 2131296516;
    public static final int intent_action = 2131296517;
    public static final int intent_activity = 2131296518;
    public static final int intent_data = 2131296519;
    public static final int intent_data_id = 2131296520;
    public static final int intent_extra_data = 2131296521;
    public static final int large_icon_uri = 2131296563;
    public static final int match_global_nicknames = 2131296579;
    public static final int omnibox_title_section = 2131296657;
    public static final int omnibox_url_section = 2131296658;
    public static final int plain = 2131296680;
    public static final int rfc822 = 2131296703;
    public static final int text1 = 2131296827;
    public static final int text2 = 2131296828;
    public static final int thing_proto = 2131296846;
    public static final int url = 2131296920;

    private id() {}
  }

  public static final class styleable {
    public static final int[] AppDataSearch = {};

    public static final int[] Corpus = {2130968804, 2130968820, 2130968821, 2130968861,
        2130969227, 2130969267, 2130969287, 2130969472};

    public static final int Corpus_contentProviderUri = 0;

    public static final int Corpus_corpusId = 1;

    public static final int Corpus_corpusVersion = 2;

    public static final int Corpus_documentMaxAgeSecs = 3;

    public static final int Corpus_perAccountTemplate = 4;

    public static final int Corpus_schemaOrgType = 5;

    public static final int Corpus_semanticallySearchable = 6;

    public static final int Corpus_trimmable = 7;

    public static final int[] FeatureParam = {2130969218, 2130969219};

    public static final int FeatureParam_paramName = 0;

    public static final int FeatureParam_paramValue = 1;

    public static final int[] GlobalSearch = {2130968845, 2130968846, 2130968847, 2130969272,
        2130969275, 2130969288};

    public static final int GlobalSearchCorpus_allowShortcuts = 0;

    public static final int[] GlobalSearchCorpus = {2130968618};

    public static final int GlobalSearchSection_sectionContent = 0;

    public static final int GlobalSearchSection_sectionType = 1;

    public static final int[] GlobalSearchSection = {2130969277, 2130969280};

    public static final int GlobalSearch_defaultIntentAction = 0;

    public static final int GlobalSearch_defaultIntentActivity = 1;

    public static final int GlobalSearch_defaultIntentData = 2;

    public static final int GlobalSearch_searchEnabled = 3;

    public static final int GlobalSearch_searchLabel = 4;

    public static final int GlobalSearch_settingsDescription = 5;

    public static final int[] IMECorpus = {2130969006, 2130969311, 2130969444, 2130969476,
        2130969477, 2130969478};

    public static final int IMECorpus_inputEnabled = 0;

    public static final int IMECorpus_sourceClass = 1;

    public static final int IMECorpus_toAddressesSection = 2;

    public static final int IMECorpus_userInputSection = 3;

    public static final int IMECorpus_userInputTag = 4;

    public static final int IMECorpus_userInputValue = 5;

    public static final int[] Section = {2130968999, 2130969197, 2130969266, 2130969278,
        2130969279, 2130969281, 2130969338};

    public static final int Section_indexPrefixes = 0;

    public static final int Section_noIndex = 1;

    public static final int Section_schemaOrgProperty = 2;

    public static final int Section_sectionFormat = 3;

    public static final int Section_sectionId = 4;

    public static final int Section_sectionWeight = 5;

    public static final int Section_subsectionSeparator = 6;

    public static final int[] SectionFeature = {2130968927};

    public static final int SectionFeature_featureType = 0;

    private styleable() {}
  }
}
