/*
 * Stand-in for the GT handheld's ID-card record (com.rsk.api, served by no registry): the fields
 * ICard.ReadAll fills, for resident (type 0), Hong Kong/Macao/Taiwan (gat_) and foreign permanent
 * resident (fpr_) cards.
 */
package com.rsk.api;

public class ICardInfo {
    public int type;
    public byte[] photo;
    public String name, sex, nation_str, address, id_num, sign_office;
    public String birth_year, birth_month, birth_day;
    public String useful_s_date_year, useful_s_date_month, useful_s_date_day;
    public String useful_e_date_year, useful_e_date_month, useful_e_date_day;
    public String gat_name, gat_sex, gat_address, gat_id_num, gat_sign_office;
    public String gat_birth_year, gat_birth_month, gat_birth_day;
    public String gat_useful_s_date_year, gat_useful_s_date_month, gat_useful_s_date_day;
    public String gat_useful_e_date_year, gat_useful_e_date_month, gat_useful_e_date_day;
    public String fpr_chn_name, fpr_sex, fpr_nation_str, fpr_id_num, fpr_sign_office;
    public String fpr_birth_year, fpr_birth_month, fpr_birth_day;
    public String fpr_useful_s_date_year, fpr_useful_s_date_month, fpr_useful_s_date_day;
    public String fpr_useful_e_date_year, fpr_useful_e_date_month, fpr_useful_e_date_day;
}
