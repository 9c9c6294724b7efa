/*
 * Maps each supported regulatory country entry to a two-character code, a packed integer built
 * from those characters plus an option number, and a fixed position, and offers lookups in both
 * directions. Every constant is built by calling encode, and the constructor unpacks its
 * two-element result, so the packed value and the string code come from the same characters.
 * fromCode resolves a user-supplied string, fromPackedCode resolves the integer form, and
 * indexOfCode gives a position in values(). All three scan constants in declaration order and
 * return the first match, so the order of the list decides which constant wins when a code
 * repeats.
 */
package regulatory;

// WICED country codes with their packed driver values and ordinal positions
public enum CountryCode {
    // ENUM Name                                             Canonical CCode  CodeToDriver  Ordinal
    //--------------------------------------------------------------------------------------
    WICED_COUNTRY_AFGHANISTAN                            ( encode('A', 'F', 0), 0),
    /**
     * Each constant passes its encode result and a position. The positions count up by one from 0
     * at the first constant to 230 at the last, so getIndex agrees with ordinal() and with
     * indexOfCode. Inserting a constant means renumbering every later position to keep that
     * agreement.
     */
    WICED_COUNTRY_ALBANIA                                ( encode('A', 'L', 0), 1),
    WICED_COUNTRY_ALGERIA                                ( encode('D', 'Z', 0), 2),
    WICED_COUNTRY_AMERICAN_SAMOA                         ( encode('A', 'S', 0), 3),
    WICED_COUNTRY_ANGOLA                                 ( encode('A', 'O', 0), 4),
    WICED_COUNTRY_ANGUILLA                               ( encode('A', 'I', 0), 5),
    WICED_COUNTRY_ANTIGUA_AND_BARBUDA                    ( encode('A', 'G', 0), 6),
    WICED_COUNTRY_ARGENTINA                              ( encode('A', 'R', 0), 7),
    WICED_COUNTRY_ARMENIA                                ( encode('A', 'M', 0), 8),
    WICED_COUNTRY_ARUBA                                  ( encode('A', 'W', 0), 9),
    WICED_COUNTRY_AUSTRALIA                              ( encode('A', 'U', 0), 10), //AU/0
    WICED_COUNTRY_AUSTRIA                                ( encode('A', 'T', 0), 11), //AT/0
    WICED_COUNTRY_AZERBAIJAN                             ( encode('A', 'Z', 0), 12), //AZ/0
    WICED_COUNTRY_BAHAMAS                                ( encode('B', 'S', 0), 13), //BS/0
    WICED_COUNTRY_BAHRAIN                                ( encode('B', 'H', 0), 14),
    /**
     * Codes need not be letters: '0' is packed as its character value 48 like any other, so 0B
     * packs to 48 + (66 << 8) = 16944, and fromCode leaves the digit untouched when upper-casing.
     */
    WICED_COUNTRY_BAKER_ISLAND                           ( encode('0', 'B', 0), 15),
    WICED_COUNTRY_BANGLADESH                             ( encode('B', 'D', 0), 16),
    WICED_COUNTRY_BARBADOS                               ( encode('B', 'B', 0), 17),
    WICED_COUNTRY_BELARUS                                ( encode('B', 'Y', 0), 18),
    WICED_COUNTRY_BELGIUM                                ( encode('B', 'E', 0), 19),
    WICED_COUNTRY_BELIZE                                 ( encode('B', 'Z', 0), 20),
    WICED_COUNTRY_BENIN                                  ( encode('B', 'J', 0), 21),
    WICED_COUNTRY_BERMUDA                                ( encode('B', 'M', 0), 22),
    WICED_COUNTRY_BHUTAN                                 ( encode('B', 'T', 0), 23),
    WICED_COUNTRY_BOLIVIA                                ( encode('B', 'O', 0), 24),
    WICED_COUNTRY_BOSNIA_AND_HERZEGOVINA                 ( encode('B', 'A', 0), 25),
    WICED_COUNTRY_BOTSWANA                               ( encode('B', 'W', 0), 26), //BW/0
    WICED_COUNTRY_BRAZIL                                 ( encode('B', 'R', 0), 27), //BR/0
    WICED_COUNTRY_BRITISH_INDIAN_OCEAN_TERRITORY         ( encode('I', 'O', 0), 28),
    WICED_COUNTRY_BRUNEI_DARUSSALAM                      ( encode('B', 'N', 0), 29), //BN/0
    WICED_COUNTRY_BULGARIA                               ( encode('B', 'G', 0), 30),

    WICED_COUNTRY_BURKINA_FASO                       ( encode('B', 'F', 0), 31), //BF/0
    WICED_COUNTRY_BURUNDI                            ( encode('B', 'I', 0), 32), //BI/0
    WICED_COUNTRY_CAMBODIA                           ( encode('K', 'H', 0), 33), //KH/0
    WICED_COUNTRY_CAMEROON                           ( encode('C', 'M', 0), 34),
    WICED_COUNTRY_CANADA                             ( encode('C', 'A', 0), 35), //CA/0
    WICED_COUNTRY_CAPE_VERDE                         ( encode('C', 'V', 0), 36),
    WICED_COUNTRY_CAYMAN_ISLANDS                     ( encode('K', 'Y', 0), 37), //KY/0
    WICED_COUNTRY_CENTRAL_AFRICAN_REPUBLIC           ( encode('C', 'F', 0), 38), //CF/0
    WICED_COUNTRY_CHAD                               ( encode('T', 'D', 0), 39), //TD/0
    WICED_COUNTRY_CHILE                              ( encode('C', 'L', 0), 40), //CL/0
    WICED_COUNTRY_CHINA                              ( encode('C', 'N', 0), 41), //CN/0
    WICED_COUNTRY_CHRISTMAS_ISLAND                   ( encode('C', 'X', 0), 42),
    WICED_COUNTRY_COLOMBIA                           ( encode('C', 'O', 0), 43), //CO/0
    WICED_COUNTRY_COMOROS                            ( encode('K', 'M', 0), 44), //KM/0
    WICED_COUNTRY_CONGO                              ( encode('C', 'G', 0), 45), //CG/0
    WICED_COUNTRY_CONGO_THE_DEMOCRATIC_REPUBLIC_OF_THE ( encode('C', 'D', 0), 46), //CD/0
    WICED_COUNTRY_COSTA_RICA                         ( encode('C', 'R', 0), 47), //CR/0
    WICED_COUNTRY_COTE_DIVOIRE                       ( encode('C', 'I', 0), 48),
    WICED_COUNTRY_CROATIA                            ( encode('H', 'R', 0), 49), //HR/0
    WICED_COUNTRY_CUBA                               ( encode('C', 'U', 0), 50), //CU/0
    WICED_COUNTRY_CYPRUS                             ( encode('C', 'Y', 0), 51), //CY/0
    WICED_COUNTRY_CZECH_REPUBLIC                     ( encode('C', 'Z', 0), 52), //CZ/0
    WICED_COUNTRY_DENMARK                            ( encode('D', 'K', 0), 53), //DK/0
    WICED_COUNTRY_DJIBOUTI                           ( encode('D', 'J', 0), 54), //DJ/0
    WICED_COUNTRY_DOMINICA                           ( encode('D', 'M', 0), 55), //DM/0
    WICED_COUNTRY_DOMINICAN_REPUBLIC                 ( encode('D', 'O', 0), 56), //DO/0
    WICED_COUNTRY_ECUADOR                            ( encode('E', 'C', 0), 57), //EC/0
    WICED_COUNTRY_EGYPT                              ( encode('E', 'G', 0), 58), //EG/0
    WICED_COUNTRY_EL_SALVADOR                        ( encode('S', 'V', 0), 59), //SV/0
    WICED_COUNTRY_EQUATORIAL_GUINEA                  ( encode('G', 'Q', 0), 60), //GQ/0
    WICED_COUNTRY_ERITREA                            ( encode('E', 'R', 0), 61), //ER/0
    WICED_COUNTRY_ESTONIA                            ( encode('E', 'E', 0), 62), //EE/0
    WICED_COUNTRY_ETHIOPIA                           ( encode('E', 'T', 0), 63),
    WICED_COUNTRY_FALKLAND_ISLANDS_MALVINAS          ( encode('F', 'K', 0), 64), //FK/0
    WICED_COUNTRY_FAROE_ISLANDS                      ( encode('F', 'O', 0), 65), //FO/0
    WICED_COUNTRY_FIJI                               ( encode('F', 'J', 0), 66),
    WICED_COUNTRY_FINLAND                            ( encode('F', 'I', 0), 67), //FI/0
    WICED_COUNTRY_FRANCE                             ( encode('F', 'R', 0), 68), //FR/0
    WICED_COUNTRY_FRENCH_GUINA                       ( encode('G', 'F', 0), 69), //GF/0
    WICED_COUNTRY_FRENCH_POLYNESIA                   ( encode('P', 'F', 0), 70),
    WICED_COUNTRY_FRENCH_SOUTHERN_TERRITORIES        ( encode('T', 'F', 0), 71),
    WICED_COUNTRY_GABON                              ( encode('G', 'A', 0), 72),
    WICED_COUNTRY_GAMBIA                             ( encode('G', 'M', 0), 73),
    WICED_COUNTRY_GEORGIA                            ( encode('G', 'E', 0), 74), //GE/0
    WICED_COUNTRY_GERMANY                            ( encode('D', 'E', 0), 75), //DE/0
    WICED_COUNTRY_GHANA                              ( encode('G', 'H', 0), 76), //GH/0
    WICED_COUNTRY_GIBRALTAR                          ( encode('G', 'I', 0), 77), //GI/0
    WICED_COUNTRY_GREECE                             ( encode('G', 'R', 0), 78), //GR/0
    WICED_COUNTRY_GRENADA                            ( encode('G', 'D', 0), 79), //GD/0
    WICED_COUNTRY_GUADELOUPE                         ( encode('G', 'P', 0), 80), //GP/0
    WICED_COUNTRY_GUAM                               ( encode('G', 'U', 0), 81),
    WICED_COUNTRY_GUATEMALA                          ( encode('G', 'T', 0), 82), //GT/0
    WICED_COUNTRY_GUERNSEY                           ( encode('G', 'G', 0), 83), //GG/0
    WICED_COUNTRY_GUINEA                             ( encode('G', 'N', 0), 84), //GN/0
    WICED_COUNTRY_GUINEA_BISSAU                      ( encode('G', 'W', 0), 85), //GW/0
    WICED_COUNTRY_GUYANA                             ( encode('G', 'Y', 0), 86),
    WICED_COUNTRY_HAITI                              ( encode('H', 'T', 0), 87),
    WICED_COUNTRY_HOLY_SEE_VATICAN_CITY_STATE        ( encode('V', 'A', 0), 88), //VA/0
    WICED_COUNTRY_HONDURAS                           ( encode('H', 'N', 0), 89), //HN/0
    WICED_COUNTRY_HONG_KONG                          ( encode('H', 'K', 0), 90), //HK/0
    WICED_COUNTRY_HUNGARY                            ( encode('H', 'U', 0), 91), //HU/0
    WICED_COUNTRY_ICELAND                            ( encode('I', 'S', 0), 92), //IS/0
    WICED_COUNTRY_INDIA                              ( encode('I', 'N', 0), 93), //IN/0
    WICED_COUNTRY_INDONESIA                          ( encode('I', 'D', 0), 94), //ID/0
    WICED_COUNTRY_IRAN_ISLAMIC_REPUBLIC_OF           ( encode('I', 'R', 0), 95), //IR/0
    WICED_COUNTRY_IRAQ                               ( encode('I', 'Q', 0), 96), //IQ/0
    WICED_COUNTRY_IRELAND                            ( encode('I', 'E', 0), 97), //IE/0
    WICED_COUNTRY_ISRAEL                             ( encode('I', 'L', 0), 98), //IL/0
    WICED_COUNTRY_ITALY                              ( encode('I', 'T', 0), 99), //IT/0
    WICED_COUNTRY_JAMAICA                            ( encode('J', 'M', 0), 100), //JM/0
    WICED_COUNTRY_JAPAN                              ( encode('J', 'P', 0), 101), //JP/0
    WICED_COUNTRY_JERSEY                             ( encode('J', 'E', 0), 102), //JE/0
    WICED_COUNTRY_JORDAN                             ( encode('J', 'O', 0), 103), //JO/0
    WICED_COUNTRY_KAZAKHSTAN                         ( encode('K', 'Z', 0), 104),
    WICED_COUNTRY_KENYA                              ( encode('K', 'E', 0), 105), //KE/0
    WICED_COUNTRY_KIRIBATI                           ( encode('K', 'I', 0), 106), //KI/0
    /**
     * Option 1 is used only here, and option 4 only on the second US entry. The option sits in
     * bits 24 and up, so KR/1 packs to 75 + (82 << 8) + (1 << 24) = 16798283, while the string
     * code stays plain "KR".
     */
    WICED_COUNTRY_KOREA_REPUBLIC_OF                  ( encode('K', 'R', 1), 107), //KR/1
    WICED_COUNTRY_KOSOVO                             ( encode('0', 'A', 0), 108), //0A/0
    WICED_COUNTRY_KUWAIT                             ( encode('K', 'W', 0), 109), //KW/0
    WICED_COUNTRY_KYRGYZSTAN                         ( encode('K', 'G', 0), 110), //KG/0
    WICED_COUNTRY_LAO_PEOPLES_DEMOCRATIC_REPUBIC     ( encode('L', 'A', 0), 111), //LA/0
    WICED_COUNTRY_LATVIA                             ( encode('L', 'V', 0), 112), //LV/0
    WICED_COUNTRY_LEBANON                            ( encode('L', 'B', 0), 113), //LB/0
    WICED_COUNTRY_LESOTHO                            ( encode('L', 'S', 0), 114), //LS/0
    WICED_COUNTRY_LIBERIA                            ( encode('L', 'R', 0), 115), //LR/0
    WICED_COUNTRY_LIBYAN_ARAB_JAMAHIRIYA             ( encode('L', 'Y', 0), 116), //LY/0
    WICED_COUNTRY_LIECHTENSTEIN                      ( encode('L', 'I', 0), 117), //LI/0
    WICED_COUNTRY_LITHUANIA                          ( encode('L', 'T', 0), 118), //LT/0
    WICED_COUNTRY_LUXEMBOURG                         ( encode('L', 'U', 0), 119), //LU/0
    WICED_COUNTRY_MACAO                              ( encode('M', 'O', 0), 120), //MO/0
    WICED_COUNTRY_MACEDONIA_FORMER_YUGOSLAV_REPUBLIC_OF ( encode('M', 'K', 0), 121), //MK/0
    WICED_COUNTRY_MADAGASCAR                         ( encode('M', 'G', 0), 122), //MG/0
    WICED_COUNTRY_MALAWI                             ( encode('M', 'W', 0), 123), //MW/0
    WICED_COUNTRY_MALAYSIA                           ( encode('M', 'Y', 0), 124), //MY/0
    WICED_COUNTRY_MALDIVES                           ( encode('M', 'V', 0), 125), //MV/0
    WICED_COUNTRY_MALI                               ( encode('M', 'L', 0), 126), //ML/0
    WICED_COUNTRY_MALTA                              ( encode('M', 'T', 0), 127), //MT/0
    WICED_COUNTRY_MAN_ISLE_OF                        ( encode('I', 'M', 0), 128), //IM/0
    WICED_COUNTRY_MARTINIQUE                         ( encode('M', 'Q', 0), 129), //MQ/0
    WICED_COUNTRY_MAURITANIA                         ( encode('M', 'R', 0), 130), //MR/0
    WICED_COUNTRY_MAURITIUS                          ( encode('M', 'U', 0), 131), //MU/0
    WICED_COUNTRY_MAYOTTE                            ( encode('Y', 'T', 0), 132), //YT/0
    WICED_COUNTRY_MEXICO                             ( encode('M', 'X', 0), 133), //MX/0
    WICED_COUNTRY_MICRONESIA_FEDERATED_STATES_OF     ( encode('F', 'M', 0), 134), //FM/0
    WICED_COUNTRY_MOLDOVA_REPUBLIC_OF                ( encode('M', 'D', 0), 135), //MD/0
    WICED_COUNTRY_MONACO                             ( encode('M', 'C', 0), 136), //MC/0
    WICED_COUNTRY_MONGOLIA                           ( encode('M', 'N', 0), 137), //MN/0
    WICED_COUNTRY_MONTENEGRO                         ( encode('M', 'E', 0), 138), //ME/0
    WICED_COUNTRY_MONTSERRAT                         ( encode('M', 'S', 0), 139), //MS/0
    WICED_COUNTRY_MOROCCO                            ( encode('M', 'A', 0), 140), //MA/0
    WICED_COUNTRY_MOZAMBIQUE                         ( encode('M', 'Z', 0), 141), //MZ/0
    WICED_COUNTRY_MYANMAR                            ( encode('M', 'M', 0), 142), //MM/0
    WICED_COUNTRY_NAMIBIA                            ( encode('N', 'A', 0), 143), //NA/0
    WICED_COUNTRY_NAURU                              ( encode('N', 'R', 0), 144), //NR/0
    WICED_COUNTRY_NEPAL                              ( encode('N', 'P', 0), 145), //NP/0
    WICED_COUNTRY_NETHERLANDS                        ( encode('N', 'L', 0), 146), //NL/0
    WICED_COUNTRY_NETHERLANDS_ANTILLES               ( encode('A', 'N', 0), 147), //AN/0
    WICED_COUNTRY_NEW_CALEDONIA                      ( encode('N', 'C', 0), 148), //NC/0
    WICED_COUNTRY_NEW_ZEALAND                        ( encode('N', 'Z', 0), 149), //NZ/0
    WICED_COUNTRY_NICARAGUA                          ( encode('N', 'I', 0), 150), //NI/0
    WICED_COUNTRY_NIGER                              ( encode('N', 'E', 0), 151),
    WICED_COUNTRY_NIGERIA                            ( encode('N', 'G', 0), 152), //NG/0
    WICED_COUNTRY_NORFOLK_ISLAND                     ( encode('N', 'F', 0), 153), //NF/0
    WICED_COUNTRY_NORTHERN_MARIANA_ISLANDS           ( encode('M', 'P', 0), 154),
    WICED_COUNTRY_NORWAY                             ( encode('N', 'O', 0), 155), //NO/0
    WICED_COUNTRY_OMAN                               ( encode('O', 'M', 0), 156), //OM/0
    WICED_COUNTRY_PAKISTAN                           ( encode('P', 'K', 0), 157), //PK/0
    WICED_COUNTRY_PALAU                              ( encode('P', 'W', 0), 158), //PW/0
    WICED_COUNTRY_PANAMA                             ( encode('P', 'A', 0), 159), //PA/0
    WICED_COUNTRY_PAPUA_NEW_GUINEA                   ( encode('P', 'G', 0), 160), //PG/0
    WICED_COUNTRY_PARAGUAY                           ( encode('P', 'Y', 0), 161), //PY/0
    WICED_COUNTRY_PERU                               ( encode('P', 'E', 0), 162), //PE/0
    WICED_COUNTRY_PHILIPPINES                        ( encode('P', 'H', 0), 163), //PH/0
    WICED_COUNTRY_POLAND                             ( encode('P', 'L', 0), 164), //PL/0
    WICED_COUNTRY_PORTUGAL                           ( encode('P', 'T', 0), 165), //PT/0
    WICED_COUNTRY_PUETO_RICO                         ( encode('P', 'R', 0), 166), //PR/0
    WICED_COUNTRY_QATAR                              ( encode('Q', 'A', 0), 167),
    WICED_COUNTRY_REUNION                            ( encode('R', 'E', 0), 168), //RE/0
    WICED_COUNTRY_ROMANIA                            ( encode('R', 'O', 0), 169), //RO/0
    WICED_COUNTRY_RUSSIAN_FEDERATION                 ( encode('R', 'U', 0), 170), //RU/0
    WICED_COUNTRY_RWANDA                             ( encode('R', 'W', 0), 171),
    WICED_COUNTRY_SAINT_KITTS_AND_NEVIS              ( encode('K', 'N', 0), 172), //KN/0
    WICED_COUNTRY_SAINT_LUCIA                        ( encode('L', 'C', 0), 173),
    WICED_COUNTRY_SAINT_PIERRE_AND_MIQUELON          ( encode('P', 'M', 0), 174), //PM/0
    WICED_COUNTRY_SAINT_VINCENT_AND_THE_GRENADINES   ( encode('V', 'C', 0), 175), //VC/0
    WICED_COUNTRY_SAMOA                              ( encode('W', 'S', 0), 176), //WS/0
    WICED_COUNTRY_SANIT_MARTIN_SINT_MARTEEN          ( encode('M', 'F', 0), 177), //MF/0
    WICED_COUNTRY_SAO_TOME_AND_PRINCIPE              ( encode('S', 'T', 0), 178), //ST/0
    WICED_COUNTRY_SAUDI_ARABIA                       ( encode('S', 'A', 0), 179), //SA/0
    WICED_COUNTRY_SENEGAL                            ( encode('S', 'N', 0), 180), //SN/0
    WICED_COUNTRY_SERBIA                             ( encode('R', 'S', 0), 181), //RS/0
    WICED_COUNTRY_SEYCHELLES                         ( encode('S', 'C', 0), 182), //SC/0
    WICED_COUNTRY_SIERRA_LEONE                       ( encode('S', 'L', 0), 183), //SL/0
    WICED_COUNTRY_SINGAPORE                          ( encode('S', 'G', 0), 184), //SG/0
    WICED_COUNTRY_SLOVAKIA                           ( encode('S', 'K', 0), 185), //SK/0
    WICED_COUNTRY_SLOVENIA                           ( encode('S', 'I', 0), 186), //SI/0
    WICED_COUNTRY_SOLOMON_ISLANDS                    ( encode('S', 'B', 0), 187),
    WICED_COUNTRY_SOMALIA                            ( encode('S', 'O', 0), 188), //SO/0
    WICED_COUNTRY_SOUTH_AFRICA                       ( encode('Z', 'A', 0), 189), //ZA/0
    WICED_COUNTRY_SPAIN                              ( encode('E', 'S', 0), 190), //ES/0
    WICED_COUNTRY_SRI_LANKA                          ( encode('L', 'K', 0), 191), //LK/0
    WICED_COUNTRY_SURINAME                           ( encode('S', 'R', 0), 192), //SR/0
    WICED_COUNTRY_SWAZILAND                          ( encode('S', 'Z', 0), 193), //SZ/0
    WICED_COUNTRY_SWEDEN                             ( encode('S', 'E', 0), 194), //SE/0
    WICED_COUNTRY_SWITZERLAND                        ( encode('C', 'H', 0), 195), //CH/0
    WICED_COUNTRY_SYRIAN_ARAB_REPUBLIC               ( encode('S', 'Y', 0), 196), //SY/0
    WICED_COUNTRY_TAIWAN_PROVINCE_OF_CHINA           ( encode('T', 'W', 0), 197),
    WICED_COUNTRY_TAJIKISTAN                         ( encode('T', 'J', 0), 198), //TJ/0
    WICED_COUNTRY_TANZANIA_UNITED_REPUBLIC_OF        ( encode('T', 'Z', 0), 199), //TZ/0
    WICED_COUNTRY_THAILAND                           ( encode('T', 'H', 0), 200), //TH/0
    WICED_COUNTRY_TOGO                               ( encode('T', 'G', 0), 201), //TG/0
    WICED_COUNTRY_TONGA                              ( encode('T', 'O', 0), 202), //TO/0
    WICED_COUNTRY_TRINIDAD_AND_TOBAGO                ( encode('T', 'T', 0), 203), //TT/0
    WICED_COUNTRY_TUNISIA                            ( encode('T', 'N', 0), 204), //TN/0
    WICED_COUNTRY_TURKEY                             ( encode('T', 'R', 0), 205), //TR/0
    WICED_COUNTRY_TURKMENISTAN                       ( encode('T', 'M', 0), 206), //TM/0
    WICED_COUNTRY_TURKS_AND_CAICOS_ISLANDS           ( encode('T', 'C', 0), 207), //TC/0
    WICED_COUNTRY_TUVALU                             ( encode('T', 'V', 0), 208), //TV/0
    WICED_COUNTRY_UGANDA                             ( encode('U', 'G', 0), 209), //UG/0
    WICED_COUNTRY_UKRAINE                            ( encode('U', 'A', 0), 210), //UA/0
    WICED_COUNTRY_UNITED_ARAB_EMIRATES               ( encode('A', 'E', 0), 211), //AE/0
    WICED_COUNTRY_UNITED_KINGDOM                     ( encode('G', 'B', 0), 212), //GB/0
    /**
     * Shares the string "US" with the next constant. fromCode and indexOfCode stop at the first
     * match in declaration order, so they return this entry (position 213) for "US". The next
     * entry can only be reached through fromPackedCode or by its name. Swapping the two lines
     * would change which one string lookups return.
     */
    WICED_COUNTRY_UNITED_STATES                      ( encode('U', 'S', 0), 213), //US/0
    /**
     * Packs to 85 + (83 << 8) + (4 << 24) = 67130197, against 21333 for the plain US entry, so
     * fromPackedCode tells the two apart even though getCode returns "US" for both.
     */
    WICED_COUNTRY_UNITED_STATES_REV4                 ( encode('U', 'S', 4), 214), //US/4
    /**
     * The second character may be a digit: '2' packs as 50 in the second byte, so Q2 is 81 + (50
     * << 8) = 12881.
     */
    WICED_COUNTRY_UNITED_STATES_NO_DFS               ( encode('Q', '2', 0), 215), //Q2/0
    WICED_COUNTRY_UNITED_STATES_MINOR_OUTLYING_ISLANDS ( encode('U', 'M', 0), 216), //UM/0
    WICED_COUNTRY_URUGUAY                            ( encode('U', 'Y', 0), 217), //UY/0
    WICED_COUNTRY_UZBEKISTAN                         ( encode('U', 'Z', 0), 218), //UZ/0
    WICED_COUNTRY_VANUATU                            ( encode('V', 'U', 0), 219), //VU/0
    WICED_COUNTRY_VENEZUELA                          ( encode('V', 'E', 0), 220), //VE/0
    WICED_COUNTRY_VIET_NAM                           ( encode('V', 'N', 0), 221), //VN/0
    WICED_COUNTRY_VIRGIN_ISLANDS_BRITISH             ( encode('V', 'G', 0), 222), //VG/0
    WICED_COUNTRY_VIRGIN_ISLANDS_US                  ( encode('V', 'I', 0), 223), //VI/0
    WICED_COUNTRY_WALLIS_AND_FUTUNA                  ( encode('W', 'F', 0), 224), //WF/0
    WICED_COUNTRY_WEST_BANK                          ( encode('0', 'C', 0), 225), //0C/0
    WICED_COUNTRY_WESTERN_SAHARA                     ( encode('E', 'H', 0), 226), //EH/0
    /**
     * Follows the same packing as any other code, 88 + (88 << 8) = 22616, and is matched by
     * fromCode like the others.
     */
    WICED_COUNTRY_WORLD_WIDE_XX                      ( encode('X', 'X', 0), 227), //XX/0
    WICED_COUNTRY_YEMEN                              ( encode('Y', 'E', 0), 228), //YE/0
    WICED_COUNTRY_ZAMBIA                             ( encode('Z', 'M', 0), 229), //ZM/0
    /**
     * The semicolon ends the constant list. The fields, the constructor and the static encode
     * helper that every constant above calls during class initialisation come after it.
     */
    WICED_COUNTRY_ZIMBABWE                           ( encode('Z', 'W', 0), 230); //ZW/0

    // country code is 2 alphanumeric characters; the option value is packed
    //  into the top byte of packedCode together with both characters.
    private String countryCode;
    /**
     * Bits 0-7 hold the first character, bits 8-15 the second and bits 24 and up the option;
     * encode never sets bits 16-23. For codes made of ASCII letters or digits, each character fits
     * its byte, so the value differs for every distinct pair of code and option.
     */
    private int packedCode;
    /**
     * Set from the constructor argument rather than from ordinal(), so it is only correct while
     * the numbers in the constant list match their positions.
     */
    private int index;   // this is the ordinal position in the enumerated list

    /**
     * Takes the two-element array from encode, so each constant line needs one encode call.
     * Element 0 must be the String code and element 1 the boxed packed int, or the casts below
     * throw ClassCastException during class initialisation.
     */
    CountryCode(Object[] codeAndPacked, int index) {
        this.countryCode = (String)codeAndPacked[0];
        // The cast to Integer unboxes to int; encode autoboxed the int when it put it into the
        // Object[].
        this.packedCode = (Integer)codeAndPacked[1];
        this.index = index;
    }

    // packs the first character into the low byte, the second into the next byte and the option into the top byte
    static Object[] encode(char alpha1, char alpha2, int optionAll) {
        // Starting the expression with a String makes + join the two chars as text. Without it,
        // alpha1 + alpha2 would add their char values as ints.
        String countryCodeStr = ""+alpha1+ alpha2;
        // Worked example for US with option 0: 'U' is 85 and 'S' is 83, giving 85 + (83 << 8) = 85
        // + 21248 = 21333. The parts occupy separate bit ranges, so + gives the same result as a
        // bitwise OR here. An optionAll of 128 or more reaches the sign bit and makes the packed
        // value negative.
        int packedCode = ((int)alpha1) + (((int)alpha2) << 8) + (optionAll << 24);
        // Returned as Object[] so one call can feed both constructor values; the int is boxed to
        // Integer here.
        return new Object[] { countryCodeStr, packedCode };
    }

    /**
     * Resolves a string code to its constant. It returns null for null input or for a code with no
     * match. Input is upper-cased and trimmed first, so " gb" and "gb" both return the
     * UNITED_KINGDOM entry.
     */
    public static CountryCode fromCode(String code) {
        if (code == null) {
            return null;
        }

        // treat EN as GB
        if ("EN".equals(code) || "en".equals(code)) {
            // Only the exact strings "EN" and "en" are mapped, and the check runs before trimming
            // and upper-casing. The substituted "GB" passes through that normalisation unchanged
            // and resolves to the UNITED_KINGDOM entry.
            code = "GB";
        }

        // Upper-casing uses the default locale, and trim removes leading and trailing whitespace,
        // so "us\n" becomes "US" before the scan.
        code = code.toUpperCase().trim();
        // Compares against the stored string only, ignoring the option, and stops at the first
        // equal code in declaration order.
        for (CountryCode nextCountry: CountryCode.values()) {
            if (nextCountry.countryCode.equals(code)) {
                return nextCountry;
            }
        }
        // null here means no constant carries the code; callers get null rather than an exception.
        return null;
    }

    // looks up a country by its packed integer value
    public static CountryCode fromPackedCode(int packedCode) {
        // Matches the whole packed int, option included, so 21333 yields the plain US entry and
        // 67130197 the option-4 one. A value with valid characters but an option no constant uses
        // returns null.
        for (CountryCode nextCountry: CountryCode.values()) {
            if (nextCountry.packedCode == packedCode) {
                return nextCountry;
            }
        }
        return null;
    }

    // position of the country with the given code in values(), or -1
    public static int indexOfCode(String code) {
        // Unlike fromCode, the comparison is exact, with no trimming, upper-casing or EN mapping,
        // so "us" returns -1. A null argument compares unequal, because equals is called on the
        // stored code, and also returns -1. The returned position equals getIndex of the matched
        // constant because the constructor numbers follow declaration order.
        for (int i=0; i < CountryCode.values().length; i++) {
            if (CountryCode.values()[i].countryCode.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number given in the constant list, which matches the declaration position while
     * that list stays consecutively numbered.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The two-character string without the option, so entries that differ only by option return
     * the same value.
     */
    public String getCode() {
        return countryCode;
    }

    /**
     * Returns the bit-packed form described at the field, which is the form fromPackedCode takes.
     */
    public int getPackedCode() { return packedCode; }
}
