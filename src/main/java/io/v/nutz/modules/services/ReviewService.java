/*
 * Service for Review that is wired with the shared Dao through refer:dao and adds nothing to
 * BaseServiceImpl.
 */
package io.v.nutz.modules.services;

import io.v.nutz.base.service.BaseServiceImpl;
import io.v.nutz.modules.models.Review;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class ReviewService extends BaseServiceImpl<Review> {

    public ReviewService(Dao dao) {
        super(dao);
    }
}
